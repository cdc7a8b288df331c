/*
 * Exposes the percent entry field, its TextInputLayout and a hint TextView from the
 * dialog_selection_scale layout, whose root is a ScrollView. inflate builds the tree and hands it
 * to bind. bind checks the three children in the order input, layout, hint and throws a
 * NullPointerException naming the first one that is absent. Instances hold only these references.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogSelectionScaleBinding implements ViewBinding {

    private final ScrollView rootView;

    /**
     * Entry view for the percent value, found by ID among the root's descendants rather than on
     * the root itself.
     */
    public final TextInputEditText inputPercent;

    public final TextInputLayout layoutPercent;

    public final TextView textHint;

    private DialogSelectionScaleBinding(
            ScrollView rootView,
            TextInputEditText inputPercent,
            TextInputLayout layoutPercent,
            TextView textHint
    ) {
        this.rootView = rootView;
        this.inputPercent = inputPercent;
        this.layoutPercent = layoutPercent;
        this.textHint = textHint;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * No parent, so layout params declared on the root are not resolved against any container.
     */
    public static DialogSelectionScaleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogSelectionScaleBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated detached so bind always receives the ScrollView root; attachment, if requested,
        // happens next.
        View v = inflater.inflate(R.layout.dialog_selection_scale, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    public static DialogSelectionScaleBinding bind(@NonNull View rootView) {
        // Holds the ID of the current lookup so the exception can name the view that was missing.
        int id;

        id = R.id.inputPercent;
        TextInputEditText inputPercent = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputPercent != null) {
        id = R.id.layoutPercent;
        TextInputLayout layoutPercent = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutPercent != null) {
        id = R.id.textHint;
        TextView textHint = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textHint != null) {
        // The ScrollView cast ties this binding to a layout whose root is a ScrollView; a
        // different root throws ClassCastException.
        return new DialogSelectionScaleBinding((ScrollView) rootView, inputPercent, layoutPercent, textHint);
        }}}
        // Example: if only textHint is missing, the two earlier checks pass and the message names
        // textHint.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
