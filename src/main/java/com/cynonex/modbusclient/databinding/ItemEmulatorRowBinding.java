/*
 * Binds an inflated item_emulator_row tree by fetching its five child views once and keeping them
 * in final fields, so list code can fill in name, address and value and wire the edit and delete
 * buttons directly. inflate always inflates without attaching, optionally adds the root to the
 * parent afterwards, and passes the root to bind. bind checks each id in turn and throws at the
 * first one absent, so no binding exists with a missing child.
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

import com.cynonex.modbusclient.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for one emulator variable row: name, address and value, with edit and delete.
 */
public final class ItemEmulatorRowBinding implements ViewBinding {
    /**
     * Reached from outside only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonDelete;

    @NonNull
    public final MaterialButton buttonEdit;

    @NonNull
    public final TextView textAddress;

    @NonNull
    public final TextView textName;

    @NonNull
    public final TextView textValue;

    /**
     * Private, so bind is the sole source of instances and every field it receives is already
     * non-null.
     */
    private ItemEmulatorRowBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonEdit, @NonNull TextView textAddress, @NonNull TextView textName, @NonNull TextView textValue) {
        this.rootView = rootView;
        this.buttonDelete = buttonDelete;
        this.buttonEdit = buttonEdit;
        this.textAddress = textAddress;
        this.textName = textName;
        this.textValue = textValue;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemEmulatorRowBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflater has nothing to build layout params from, so the root's XML
        // layout_ attributes are not applied and the caller sets params when it adds the row.
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToParent is true. Attaching by hand keeps bind() working
     * on the inflated root rather than on the parent.
     */
    @NonNull
    public static ItemEmulatorRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_emulator_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first missing view ends the search; id still holds its lookup for the error message.
     */
    @NonNull
    public static ItemEmulatorRowBinding bind(@NonNull View rootView) {
        int id;
        // break leaves this labelled block and skips the return; reaching the lines after the
        // block always means a lookup failed.
        getResources:
        {
            id = R.id.buttonDelete;
            // The generic result is cast on assignment, so a view of another class under this id
            // throws ClassCastException rather than breaking out.
            MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
            if (buttonDelete == null) {
                break getResources;
            }
            id = R.id.buttonEdit;
            MaterialButton buttonEdit = ViewBindings.findChildViewById(rootView, id);
            if (buttonEdit == null) {
                break getResources;
            }
            // Lookups run alphabetically by id; if textAddress and textValue were both absent,
            // only textAddress would be reported.
            id = R.id.textAddress;
            TextView textAddress = ViewBindings.findChildViewById(rootView, id);
            if (textAddress == null) {
                break getResources;
            }
            id = R.id.textName;
            TextView textName = ViewBindings.findChildViewById(rootView, id);
            if (textName == null) {
                break getResources;
            }
            id = R.id.textValue;
            TextView textValue = ViewBindings.findChildViewById(rootView, id);
            if (textValue == null) {
                break getResources;
            }
            // Throws ClassCastException unless the root is a LinearLayout.
            return new ItemEmulatorRowBinding((LinearLayout) rootView, buttonDelete, buttonEdit, textAddress, textName, textValue);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never get a half-filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
