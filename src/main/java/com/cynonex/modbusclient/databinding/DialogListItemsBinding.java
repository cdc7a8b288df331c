/*
 * Binds the dialog_list_items layout: three buttons, a LinearLayout container for rows and two
 * text views. It uses the same path as the other bindings, where inflate leads to bind, which
 * checks each child for null and then builds an immutable holder.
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
import com.cynonex.modbusclient.R;

public final class DialogListItemsBinding implements ViewBinding {

    /**
     * The layout root, reachable only through getRoot and obtained by casting the view given to
     * bind.
     */
    private final LinearLayout rootView;
    public final MaterialButton buttonAdd;
    public final MaterialButton buttonBack;
    public final MaterialButton buttonSave;
    /**
     * A container that rows can be added to at run time. The binding only holds the reference and
     * never changes its children.
     */
    public final LinearLayout listRows;
    public final TextView textEmpty;
    public final TextView textSummary;

    private DialogListItemsBinding(
            LinearLayout rootView,
            MaterialButton buttonAdd,
            MaterialButton buttonBack,
            MaterialButton buttonSave,
            LinearLayout listRows,
            TextView textEmpty,
            TextView textSummary) {
        this.rootView = rootView;
        this.buttonAdd = buttonAdd;
        this.buttonBack = buttonBack;
        this.buttonSave = buttonSave;
        this.listRows = listRows;
        this.textEmpty = textEmpty;
        this.textSummary = textSummary;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogListItemsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is used for layout params only. When attachToParent is true, parent must not be
     * null, because addView is called on it.
     */
    @NonNull
    public static DialogListItemsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View v = inflater.inflate(R.layout.dialog_list_items, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    /**
     * The first missing child stops the method with a NullPointerException naming that ID, so the
     * order of the lookups decides which ID gets reported. The final cast needs view to be a
     * LinearLayout.
     */
    @NonNull
    public static DialogListItemsBinding bind(@NonNull View view) {
        int id;
        id = R.id.buttonAdd;
        MaterialButton buttonAdd = ViewBindings.findChildViewById(view, id);
        if (buttonAdd == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.buttonBack;
        MaterialButton buttonBack = ViewBindings.findChildViewById(view, id);
        if (buttonBack == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.buttonSave;
        MaterialButton buttonSave = ViewBindings.findChildViewById(view, id);
        if (buttonSave == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.listRows;
        LinearLayout listRows = ViewBindings.findChildViewById(view, id);
        if (listRows == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.textEmpty;
        TextView textEmpty = ViewBindings.findChildViewById(view, id);
        if (textEmpty == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.textSummary;
        TextView textSummary = ViewBindings.findChildViewById(view, id);
        if (textSummary == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // This point is reached only after all six lookups returned non-null views.
        return new DialogListItemsBinding(
                (LinearLayout) view,
                buttonAdd,
                buttonBack,
                buttonSave,
                listRows,
                textEmpty,
                textSummary);
    }
}
