/*
 * Binds one dialog_list_row layout, which holds two text inputs and an error TextView. As in the
 * other bindings, inflate leads to bind, which checks each child and fails with a
 * NullPointerException naming the first missing ID. Each inflate call returns a fresh, independent
 * binding.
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

import com.google.android.material.textfield.TextInputEditText;
import com.cynonex.modbusclient.R;

public final class DialogListRowBinding implements ViewBinding {

    private final LinearLayout rootView;
    /**
     * Non-null once built, because bind rejects the layout if either input or textError is
     * missing.
     */
    public final TextInputEditText inputLabel;
    public final TextInputEditText inputValue;
    public final TextView textError;

    private DialogListRowBinding(
            LinearLayout rootView,
            TextInputEditText inputLabel,
            TextInputEditText inputValue,
            TextView textError) {
        this.rootView = rootView;
        this.inputLabel = inputLabel;
        this.inputValue = inputValue;
        this.textError = textError;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogListRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null. Otherwise parent only provides layout
     * params during inflation.
     */
    @NonNull
    public static DialogListRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View v = inflater.inflate(R.layout.dialog_list_row, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    /**
     * The lookups run in the order label, value, error, so a layout that lacks both inputs reports
     * inputLabel. view must be the row's LinearLayout root for the cast below to succeed.
     */
    @NonNull
    public static DialogListRowBinding bind(@NonNull View view) {
        int id;
        id = R.id.inputLabel;
        TextInputEditText inputLabel = ViewBindings.findChildViewById(view, id);
        if (inputLabel == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.inputValue;
        TextInputEditText inputValue = ViewBindings.findChildViewById(view, id);
        if (inputValue == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.textError;
        TextView textError = ViewBindings.findChildViewById(view, id);
        if (textError == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        return new DialogListRowBinding((LinearLayout) view, inputLabel, inputValue, textError);
    }
}
