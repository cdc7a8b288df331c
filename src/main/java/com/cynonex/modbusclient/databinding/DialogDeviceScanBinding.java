/*
 * Binds the dialog_device_scan layout to typed fields. Either inflate method builds the view tree
 * and passes its root to bind. bind finds sixteen descendant views by ID and passes them, with the
 * root cast to LinearLayout, to the private constructor. The fields include buttons, text inputs
 * with like-named TextInputLayout fields, a LinearProgressIndicator, and plain layouts and text
 * views. All fields are final and non-null once a binding exists. A missing ID stops the lookup
 * and throws an exception that names that ID.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogDeviceScanBinding implements ViewBinding {
    /**
     * Root of the layout, returned by getRoot typed as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonBack;

    @NonNull
    public final MaterialButton buttonStart;

    @NonNull
    public final LinearLayout formRow1;

    @NonNull
    public final TextInputEditText inputAddress;

    @NonNull
    public final TextInputEditText inputFrom;

    /**
     * Typed as MaterialAutoCompleteTextView rather than TextInputEditText like the other inputs.
     * Unlike them, it has no like-named layout field, and bind looks it up by its own ID only.
     */
    @NonNull
    public final MaterialAutoCompleteTextView inputFunction;

    @NonNull
    public final TextInputEditText inputTimeout;

    @NonNull
    public final TextInputEditText inputTo;

    @NonNull
    public final TextInputLayout layoutAddress;

    @NonNull
    public final TextInputLayout layoutFrom;

    @NonNull
    public final TextInputLayout layoutTimeout;

    @NonNull
    public final TextInputLayout layoutTo;

    /**
     * Held as a LinearProgressIndicator, so callers can reach that class's own methods without a
     * cast.
     */
    @NonNull
    public final LinearProgressIndicator progress;

    /**
     * A LinearLayout, so views can be added to or removed from it through the ViewGroup methods.
     */
    @NonNull
    public final LinearLayout results;

    @NonNull
    public final TextView textProgress;

    @NonNull
    public final TextView textTarget;

    /**
     * Private; the only caller is bind, which passes views already checked for null, in the same
     * order as the fields.
     */
    private DialogDeviceScanBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonBack,
            @NonNull MaterialButton buttonStart, @NonNull LinearLayout formRow1,
            @NonNull TextInputEditText inputAddress, @NonNull TextInputEditText inputFrom,
            @NonNull MaterialAutoCompleteTextView inputFunction, @NonNull TextInputEditText inputTimeout,
            @NonNull TextInputEditText inputTo, @NonNull TextInputLayout layoutAddress,
            @NonNull TextInputLayout layoutFrom, @NonNull TextInputLayout layoutTimeout,
            @NonNull TextInputLayout layoutTo, @NonNull LinearProgressIndicator progress,
            @NonNull LinearLayout results, @NonNull TextView textProgress, @NonNull TextView textTarget) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.buttonStart = buttonStart;
        this.formRow1 = formRow1;
        this.inputAddress = inputAddress;
        this.inputFrom = inputFrom;
        this.inputFunction = inputFunction;
        this.inputTimeout = inputTimeout;
        this.inputTo = inputTo;
        this.layoutAddress = layoutAddress;
        this.layoutFrom = layoutFrom;
        this.layoutTimeout = layoutTimeout;
        this.layoutTo = layoutTo;
        this.progress = progress;
        this.results = results;
        this.textProgress = textProgress;
        this.textTarget = textTarget;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogDeviceScanBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with no parent and no attaching; the root then has no layout parameters from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDeviceScanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here; the parent, when given, only lets the inflater make
        // fitting layout parameters for the root.
        View root = inflater.inflate(R.layout.dialog_device_scan, parent, false);
        // When this is true, parent must not be null, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        // Both inflate forms end in bind, so a layout missing an ID fails here as well.
        return bind(root);
    }

    @NonNull
    public static DialogDeviceScanBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id before searching, so on a break id names the view that was not
        // found. The order is alphabetical by ID, which decides which name is reported when
        // several views are missing. Example: with inputTimeout and progress both absent, six
        // views are found, the seventh lookup, for inputTimeout, fails, and that is the name
        // reported.
        missingId: {
            id = R.id.buttonBack;
            MaterialButton buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.buttonStart;
            MaterialButton buttonStart = ViewBindings.findChildViewById(rootView, id);
            if (buttonStart == null) {
                break missingId;
            }

            id = R.id.formRow1;
            LinearLayout formRow1 = ViewBindings.findChildViewById(rootView, id);
            if (formRow1 == null) {
                break missingId;
            }

            id = R.id.inputAddress;
            TextInputEditText inputAddress = ViewBindings.findChildViewById(rootView, id);
            if (inputAddress == null) {
                break missingId;
            }

            id = R.id.inputFrom;
            TextInputEditText inputFrom = ViewBindings.findChildViewById(rootView, id);
            if (inputFrom == null) {
                break missingId;
            }

            // The generic lookup is checked against the type of the local it is assigned to. A
            // view of another class under this ID therefore fails with ClassCastException, not
            // with the missing-view error.
            id = R.id.inputFunction;
            MaterialAutoCompleteTextView inputFunction = ViewBindings.findChildViewById(rootView, id);
            if (inputFunction == null) {
                break missingId;
            }

            id = R.id.inputTimeout;
            TextInputEditText inputTimeout = ViewBindings.findChildViewById(rootView, id);
            if (inputTimeout == null) {
                break missingId;
            }

            id = R.id.inputTo;
            TextInputEditText inputTo = ViewBindings.findChildViewById(rootView, id);
            if (inputTo == null) {
                break missingId;
            }

            id = R.id.layoutAddress;
            TextInputLayout layoutAddress = ViewBindings.findChildViewById(rootView, id);
            if (layoutAddress == null) {
                break missingId;
            }

            id = R.id.layoutFrom;
            TextInputLayout layoutFrom = ViewBindings.findChildViewById(rootView, id);
            if (layoutFrom == null) {
                break missingId;
            }

            id = R.id.layoutTimeout;
            TextInputLayout layoutTimeout = ViewBindings.findChildViewById(rootView, id);
            if (layoutTimeout == null) {
                break missingId;
            }

            id = R.id.layoutTo;
            TextInputLayout layoutTo = ViewBindings.findChildViewById(rootView, id);
            if (layoutTo == null) {
                break missingId;
            }

            id = R.id.progress;
            LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.results;
            LinearLayout results = ViewBindings.findChildViewById(rootView, id);
            if (results == null) {
                break missingId;
            }

            id = R.id.textProgress;
            TextView textProgress = ViewBindings.findChildViewById(rootView, id);
            if (textProgress == null) {
                break missingId;
            }

            id = R.id.textTarget;
            TextView textTarget = ViewBindings.findChildViewById(rootView, id);
            if (textTarget == null) {
                break missingId;
            }

            // The root is cast only after all sixteen lookups succeed; a root of another type
            // throws ClassCastException here.
            return new DialogDeviceScanBinding((LinearLayout) rootView, buttonBack, buttonStart, formRow1,
                    inputAddress, inputFrom, inputFunction, inputTimeout, inputTo, layoutAddress, layoutFrom,
                    layoutTimeout, layoutTo, progress, results, textProgress, textTarget);
        }
        // Reached only through a break; getResourceName gives the ID's full resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
