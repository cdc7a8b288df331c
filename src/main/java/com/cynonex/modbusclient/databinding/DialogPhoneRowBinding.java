/*
 * Gives typed access to the views of the dialog_phone_row layout: a LinearLayout root, two
 * TextInputEditText fields and two TextInputLayout fields. Callers either inflate the layout
 * through one of the inflate overloads or pass an already inflated root to bind. Both paths end in
 * bind, which looks up every required child by ID and throws a NullPointerException naming the
 * first one it cannot find. The resulting object only holds view references and keeps no other
 * state.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogPhoneRowBinding implements ViewBinding {

    /**
     * Root of the inflated tree; the cast in bind requires the layout's top element to be a
     * LinearLayout.
     */
    private final LinearLayout rootView;

    public final TextInputEditText inputName;

    public final TextInputEditText inputNumber;

    public final TextInputLayout layoutName;

    public final TextInputLayout layoutNumber;

    private DialogPhoneRowBinding(
            LinearLayout rootView,
            TextInputEditText inputName,
            TextInputEditText inputNumber,
            TextInputLayout layoutName,
            TextInputLayout layoutNumber
    ) {
        this.rootView = rootView;
        this.inputName = inputName;
        this.inputNumber = inputNumber;
        this.layoutName = layoutName;
        this.layoutNumber = layoutNumber;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPhoneRowBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_* attributes are not resolved against a container and
        // the view is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPhoneRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing the parent with false lets the inflater build layout params from it without
        // attaching. The view is then added below only on request, so v is always the layout root
        // that bind needs.
        View v = inflater.inflate(R.layout.dialog_phone_row, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    @NonNull
    public static DialogPhoneRowBinding bind(@NonNull View rootView) {
        int id;

        id = R.id.inputName;
        TextInputEditText inputName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputName != null) {
        id = R.id.inputNumber;
        TextInputEditText inputNumber = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputNumber != null) {
        id = R.id.layoutName;
        TextInputLayout layoutName = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutName != null) {
        id = R.id.layoutNumber;
        TextInputLayout layoutNumber = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutNumber != null) {
        return new DialogPhoneRowBinding((LinearLayout) rootView, inputName, inputNumber, layoutName, layoutNumber);
        }}}}
        // Reached when any lookup returned null. id still holds the ID of that lookup, so a layout
        // lacking layoutName reports layoutName even if layoutNumber is also absent.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
