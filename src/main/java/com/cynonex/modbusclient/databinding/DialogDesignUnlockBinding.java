/*
 * Binds the dialog_design_unlock layout to typed fields in the same way as the other bindings.
 * Either inflate method builds the view tree and passes its root to bind. bind finds seven
 * descendant views by ID and hands them, with the root cast to ScrollView, to the private
 * constructor. The lookups run in a fixed alphabetical order, and the first absent ID ends the
 * search with an exception, so no binding is built with a null field.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogDesignUnlockBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button buttonOtherWay;

    @NonNull
    public final TextInputEditText inputKey;

    @NonNull
    public final TextInputEditText inputPassword;

    @NonNull
    public final TextInputLayout layoutKey;

    @NonNull
    public final TextInputLayout layoutPassword;

    @NonNull
    public final LinearLayout rowWorking;

    @NonNull
    public final TextView textHint;

    /**
     * Only bind calls this, and only with views it has already checked for null.
     */
    private DialogDesignUnlockBinding(@NonNull ScrollView rootView, @NonNull Button buttonOtherWay,
            @NonNull TextInputEditText inputKey, @NonNull TextInputEditText inputPassword,
            @NonNull TextInputLayout layoutKey, @NonNull TextInputLayout layoutPassword,
            @NonNull LinearLayout rowWorking, @NonNull TextView textHint) {
        this.rootView = rootView;
        this.buttonOtherWay = buttonOtherWay;
        this.inputKey = inputKey;
        this.inputPassword = inputPassword;
        this.layoutKey = layoutKey;
        this.layoutPassword = layoutPassword;
        this.rowWorking = rowWorking;
        this.textHint = textHint;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogDesignUnlockBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is inflated without layout parameters from a container
        // and is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDesignUnlockBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The third argument stays false; attaching happens below only when asked for, so a parent
        // can supply layout parameters without the inflater adding the view itself.
        View root = inflater.inflate(R.layout.dialog_design_unlock, parent, false);
        // Requires a non-null parent when true, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogDesignUnlockBinding bind(@NonNull View rootView) {
        int id;
        // Breaking out of this block skips the return, and id keeps the last ID tried. Example: if
        // inputKey is missing, buttonOtherWay is found, the inputKey lookup returns null, and the
        // error names inputKey without searching the five later IDs.
        missingId: {
            id = R.id.buttonOtherWay;
            Button buttonOtherWay = ViewBindings.findChildViewById(rootView, id);
            if (buttonOtherWay == null) {
                break missingId;
            }

            id = R.id.inputKey;
            TextInputEditText inputKey = ViewBindings.findChildViewById(rootView, id);
            if (inputKey == null) {
                break missingId;
            }

            id = R.id.inputPassword;
            TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
            if (inputPassword == null) {
                break missingId;
            }

            id = R.id.layoutKey;
            TextInputLayout layoutKey = ViewBindings.findChildViewById(rootView, id);
            if (layoutKey == null) {
                break missingId;
            }

            id = R.id.layoutPassword;
            TextInputLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
            if (layoutPassword == null) {
                break missingId;
            }

            id = R.id.rowWorking;
            LinearLayout rowWorking = ViewBindings.findChildViewById(rootView, id);
            if (rowWorking == null) {
                break missingId;
            }

            id = R.id.textHint;
            TextView textHint = ViewBindings.findChildViewById(rootView, id);
            if (textHint == null) {
                break missingId;
            }

            // The root's type is checked only here, after all seven views are found; a root that
            // is not a ScrollView throws ClassCastException.
            return new DialogDesignUnlockBinding((ScrollView) rootView, buttonOtherWay, inputKey, inputPassword,
                    layoutKey, layoutPassword, rowWorking, textHint);
        }
        // The numeric ID is turned into its resource name so the message shows which view the
        // layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
