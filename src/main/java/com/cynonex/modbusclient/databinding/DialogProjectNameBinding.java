/*
 * Binds the dialog_project_name layout, a LinearLayout with one TextInputEditText and one
 * TextInputLayout, to typed public fields. Both inflate overloads end in bind, which resolves each
 * child by ID before it constructs the object. A missing child stops construction with a
 * NullPointerException.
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

public final class DialogProjectNameBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final TextInputEditText inputName;

    public final TextInputLayout layoutName;

    private DialogProjectNameBinding(
            LinearLayout rootView,
            TextInputEditText inputName,
            TextInputLayout layoutName
    ) {
        this.rootView = rootView;
        this.inputName = inputName;
        this.layoutName = layoutName;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form that inflates without a parent and leaves the view detached, for callers
     * that attach it themselves.
     */
    public static DialogProjectNameBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogProjectNameBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View v = inflater.inflate(R.layout.dialog_project_name, parent, false);
        // Passing attachToParent as true requires a non-null parent; the inflater call above never
        // attaches on its own.
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    public static DialogProjectNameBinding bind(@NonNull View rootView) {
        int id;

        // The input is looked up first, so if both views are missing the exception names
        // inputName.
        id = R.id.inputName;
        TextInputEditText inputName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputName != null) {
        id = R.id.layoutName;
        TextInputLayout layoutName = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutName != null) {
        // The cast assumes a LinearLayout root; any other root type throws ClassCastException here
        // instead of the missing-view error.
        return new DialogProjectNameBinding((LinearLayout) rootView, inputName, layoutName);
        }}
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
