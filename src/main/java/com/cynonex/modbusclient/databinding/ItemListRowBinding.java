/*
 * Gives typed access to the label, value and edit and delete buttons of one row in a list editor.
 * Rows come from inflate, which builds item_list_row and hands its root to bind, or from bind on
 * an existing row. bind finds each of the four children by id and builds the binding only when
 * none is missing, so callers can wire listeners to the final fields without null checks.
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
 * Binding for one row of a list widget's item editor: label and value, with edit and delete.
 */
public final class ItemListRowBinding implements ViewBinding {
    /**
     * The row's outer LinearLayout, exposed only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonDelete;

    @NonNull
    public final MaterialButton buttonEdit;

    @NonNull
    public final TextView textLabel;

    @NonNull
    public final TextView textValue;

    /**
     * Private: every instance comes from bind, which has already rejected null views.
     */
    private ItemListRowBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonEdit, @NonNull TextView textLabel, @NonNull TextView textValue) {
        this.rootView = rootView;
        this.buttonDelete = buttonDelete;
        this.buttonEdit = buttonEdit;
        this.textLabel = textLabel;
        this.textValue = textValue;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemListRowBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the row is neither attached nor given a container's layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemListRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false keeps inflate returning the row; the parent, when present, lends only layout
        // params, and addView below does any attaching.
        View root = inflater.inflate(R.layout.item_list_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first missing view ends the search; id still holds its lookup for the error message.
     */
    @NonNull
    public static ItemListRowBinding bind(@NonNull View rootView) {
        int id;
        getResources:
        {
            // The order of these checks fixes which id the exception names: with textLabel and
            // textValue both absent, it names textLabel.
            id = R.id.buttonDelete;
            MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
            if (buttonDelete == null) {
                break getResources;
            }
            id = R.id.buttonEdit;
            MaterialButton buttonEdit = ViewBindings.findChildViewById(rootView, id);
            if (buttonEdit == null) {
                break getResources;
            }
            id = R.id.textLabel;
            TextView textLabel = ViewBindings.findChildViewById(rootView, id);
            if (textLabel == null) {
                break getResources;
            }
            id = R.id.textValue;
            TextView textValue = ViewBindings.findChildViewById(rootView, id);
            if (textValue == null) {
                break getResources;
            }
            // Throws ClassCastException unless the root is a LinearLayout.
            return new ItemListRowBinding((LinearLayout) rootView, buttonDelete, buttonEdit, textLabel, textValue);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
