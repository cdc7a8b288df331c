/*
 * Binds the dialog_design_lock layout to typed fields. Either inflate method builds the view tree
 * from that layout and hands its root to bind. bind looks up eight descendant views by ID and
 * passes them, with the root cast to ScrollView, to the private constructor. Every field is final
 * and set once, so a binding returned by any of the static methods holds all of its views. If any
 * ID is absent, bind throws rather than returning a partial binding.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogDesignLockBinding implements ViewBinding {
    /**
     * Root of the layout; it is kept private and reached only through getRoot, which returns it
     * typed as a ScrollView rather than a plain View.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialCheckBox checkPhoneBook;

    @NonNull
    public final MaterialCheckBox checkServerAddress;

    @NonNull
    public final TextInputEditText inputAgain;

    @NonNull
    public final TextInputEditText inputPassword;

    @NonNull
    public final TextInputLayout layoutAgain;

    @NonNull
    public final TextInputLayout layoutPassword;

    @NonNull
    public final LinearLayout rowWorking;

    @NonNull
    public final TextView textIntro;

    private DialogDesignLockBinding(@NonNull ScrollView rootView, @NonNull MaterialCheckBox checkPhoneBook,
            @NonNull MaterialCheckBox checkServerAddress, @NonNull TextInputEditText inputAgain,
            @NonNull TextInputEditText inputPassword, @NonNull TextInputLayout layoutAgain,
            @NonNull TextInputLayout layoutPassword, @NonNull LinearLayout rowWorking,
            @NonNull TextView textIntro) {
        this.rootView = rootView;
        this.checkPhoneBook = checkPhoneBook;
        this.checkServerAddress = checkServerAddress;
        this.inputAgain = inputAgain;
        this.inputPassword = inputPassword;
        this.layoutAgain = layoutAgain;
        this.layoutPassword = layoutPassword;
        this.rowWorking = rowWorking;
        this.textIntro = textIntro;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogDesignLockBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent means the root gets no layout parameters from a container; callers
        // that need the parent's sizing should use the three-argument form.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDesignLockBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching, then adds the root by hand below;
        // a non-null parent still lets the inflater build layout parameters for the root from the
        // parent's type.
        View root = inflater.inflate(R.layout.dialog_design_lock, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogDesignLockBinding bind(@NonNull View rootView) {
        int id;
        // Labeled block: each failed lookup breaks out to the throw below, and id still holds the
        // ID tried last, so the message names the first missing view. The lookups run in
        // alphabetical ID order. Example: if both layoutAgain and textIntro are absent, the search
        // stops at layoutAgain and only that name is reported.
        missingId: {
            id = R.id.checkPhoneBook;
            MaterialCheckBox checkPhoneBook = ViewBindings.findChildViewById(rootView, id);
            if (checkPhoneBook == null) {
                break missingId;
            }

            id = R.id.checkServerAddress;
            MaterialCheckBox checkServerAddress = ViewBindings.findChildViewById(rootView, id);
            if (checkServerAddress == null) {
                break missingId;
            }

            id = R.id.inputAgain;
            TextInputEditText inputAgain = ViewBindings.findChildViewById(rootView, id);
            if (inputAgain == null) {
                break missingId;
            }

            id = R.id.inputPassword;
            TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
            if (inputPassword == null) {
                break missingId;
            }

            id = R.id.layoutAgain;
            TextInputLayout layoutAgain = ViewBindings.findChildViewById(rootView, id);
            if (layoutAgain == null) {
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

            id = R.id.textIntro;
            TextView textIntro = ViewBindings.findChildViewById(rootView, id);
            if (textIntro == null) {
                break missingId;
            }

            // The cast is done only after all eight lookups succeed; a root that is not a
            // ScrollView fails here with ClassCastException rather than with the missing-view
            // error.
            return new DialogDesignLockBinding((ScrollView) rootView, checkPhoneBook, checkServerAddress, inputAgain,
                    inputPassword, layoutAgain, layoutPassword, rowWorking, textIntro);
        }
        // getResourceName turns the numeric ID into its package:type/entry name, ending in
        // id/checkPhoneBook if the first lookup failed, so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
