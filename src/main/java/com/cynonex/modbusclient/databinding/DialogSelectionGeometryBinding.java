/*
 * Binds the dialog_selection_geometry layout, a ScrollView holding four TextInputEditText fields
 * (height, width, X, Y), four TextInputLayout fields and a hint TextView. The class only resolves
 * and exposes these views; reading or checking their contents is left to callers. Inflation ends
 * in bind, which looks the views up in a fixed order: the four inputs, then the four layouts, then
 * the hint. The first missing view aborts construction with a NullPointerException that carries
 * its resource name.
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

public final class DialogSelectionGeometryBinding implements ViewBinding {

    private final ScrollView rootView;

    public final TextInputEditText inputHeight;

    public final TextInputEditText inputWidth;

    public final TextInputEditText inputX;

    public final TextInputEditText inputY;

    public final TextInputLayout layoutHeight;

    public final TextInputLayout layoutWidth;

    public final TextInputLayout layoutX;

    public final TextInputLayout layoutY;

    public final TextView textHint;

    private DialogSelectionGeometryBinding(
            ScrollView rootView,
            TextInputEditText inputHeight,
            TextInputEditText inputWidth,
            TextInputEditText inputX,
            TextInputEditText inputY,
            TextInputLayout layoutHeight,
            TextInputLayout layoutWidth,
            TextInputLayout layoutX,
            TextInputLayout layoutY,
            TextView textHint
    ) {
        this.rootView = rootView;
        this.inputHeight = inputHeight;
        this.inputWidth = inputWidth;
        this.inputX = inputX;
        this.inputY = inputY;
        this.layoutHeight = layoutHeight;
        this.layoutWidth = layoutWidth;
        this.layoutX = layoutX;
        this.layoutY = layoutY;
        this.textHint = textHint;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_* attributes are ignored and the view stays
     * detached.
     */
    public static DialogSelectionGeometryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogSelectionGeometryBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Using false here keeps v as the inflated root even when a parent is given. Returning the
        // parent instead would make the ScrollView cast in bind fail.
        View v = inflater.inflate(R.layout.dialog_selection_geometry, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    public static DialogSelectionGeometryBinding bind(@NonNull View rootView) {
        // Reassigned before every lookup, so on failure it identifies exactly which view was
        // absent.
        int id;

        // Each check nests inside the previous one, so the constructor runs only when all nine
        // views were found. Any null drops straight to the throw below.
        id = R.id.inputHeight;
        TextInputEditText inputHeight = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputHeight != null) {
        id = R.id.inputWidth;
        TextInputEditText inputWidth = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputWidth != null) {
        id = R.id.inputX;
        TextInputEditText inputX = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputX != null) {
        id = R.id.inputY;
        TextInputEditText inputY = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputY != null) {
        id = R.id.layoutHeight;
        TextInputLayout layoutHeight = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutHeight != null) {
        id = R.id.layoutWidth;
        TextInputLayout layoutWidth = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutWidth != null) {
        id = R.id.layoutX;
        TextInputLayout layoutX = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutX != null) {
        id = R.id.layoutY;
        TextInputLayout layoutY = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutY != null) {
        id = R.id.textHint;
        TextView textHint = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textHint != null) {
        // Arguments follow the constructor's parameter order, which mirrors the lookup order.
        // Several arguments share a type, so a swap here would still compile and would bind the
        // wrong view to a field.
        return new DialogSelectionGeometryBinding((ScrollView) rootView, inputHeight, inputWidth, inputX,
                inputY, layoutHeight, layoutWidth, layoutX, layoutY, textHint);
        }}}}}}}}}
        // Example: a layout without textHint passes the first eight checks, leaves id at
        // R.id.textHint, and the message reports that resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
