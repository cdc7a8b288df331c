/*
 * Binds the dialog_directory layout to typed fields. Either inflate method builds the view tree
 * and passes its root to bind. bind finds eight descendant views by ID: three MaterialButtons, the
 * listRows LinearLayout and four TextViews. It hands them, with the root cast to LinearLayout, to
 * the private constructor. A binding is returned only when every view is found; otherwise bind
 * throws and names the missing ID.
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

public final class DialogDirectoryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonAdd;

    @NonNull
    public final MaterialButton buttonBack;

    @NonNull
    public final MaterialButton buttonSave;

    /**
     * A LinearLayout, so its contents are child views handled through the ViewGroup methods.
     */
    @NonNull
    public final LinearLayout listRows;

    @NonNull
    public final TextView textEmpty;

    @NonNull
    public final TextView textHint;

    @NonNull
    public final TextView textSummary;

    @NonNull
    public final TextView textTitle;

    /**
     * Private and reached only from bind, which has already checked each argument for null.
     */
    private DialogDirectoryBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonAdd,
            @NonNull MaterialButton buttonBack, @NonNull MaterialButton buttonSave,
            @NonNull LinearLayout listRows, @NonNull TextView textEmpty, @NonNull TextView textHint,
            @NonNull TextView textSummary, @NonNull TextView textTitle) {
        this.rootView = rootView;
        this.buttonAdd = buttonAdd;
        this.buttonBack = buttonBack;
        this.buttonSave = buttonSave;
        this.listRows = listRows;
        this.textEmpty = textEmpty;
        this.textHint = textHint;
        this.textSummary = textSummary;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogDirectoryBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout parameters from a container and is
        // attached nowhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDirectoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is never left to the inflater; the root is added below only when
        // attachToParent is true, and that case needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_directory, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogDirectoryBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in alphabetical ID order, and id records the one being tried, so the
        // exception names the first absent view. Example: if textEmpty is missing, buttonAdd,
        // buttonBack, buttonSave and listRows are found, the fifth lookup fails, and the three
        // text views after it are never searched.
        missingId: {
            id = R.id.buttonAdd;
            MaterialButton buttonAdd = ViewBindings.findChildViewById(rootView, id);
            if (buttonAdd == null) {
                break missingId;
            }

            id = R.id.buttonBack;
            MaterialButton buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.buttonSave;
            MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
            if (buttonSave == null) {
                break missingId;
            }

            id = R.id.listRows;
            LinearLayout listRows = ViewBindings.findChildViewById(rootView, id);
            if (listRows == null) {
                break missingId;
            }

            id = R.id.textEmpty;
            TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
            if (textEmpty == null) {
                break missingId;
            }

            id = R.id.textHint;
            TextView textHint = ViewBindings.findChildViewById(rootView, id);
            if (textHint == null) {
                break missingId;
            }

            id = R.id.textSummary;
            TextView textSummary = ViewBindings.findChildViewById(rootView, id);
            if (textSummary == null) {
                break missingId;
            }

            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            // The cast to LinearLayout happens last, so a missing child is reported before a wrong
            // root type would be.
            return new DialogDirectoryBinding((LinearLayout) rootView, buttonAdd, buttonBack, buttonSave,
                    listRows, textEmpty, textHint, textSummary, textTitle);
        }
        // getResourceName turns the int ID into a package:type/entry name for the message. Callers
        // that handle this failure must catch NullPointerException, the type thrown here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
