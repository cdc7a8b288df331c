/*
 * Caches the children of an inflated item_logic_block card, so card code can update them without
 * repeated lookups. The card is a MaterialCardView root holding a GateSymbolView, four text views
 * and a menu button. The inflate overloads produce the root and delegate to bind, which resolves
 * six ids in a fixed sequence. Success yields a binding whose final fields all refer to views in
 * that one tree, and the first failed lookup ends in an exception carrying that id's resource
 * name.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynonex.modbusclient.R;
import com.cynonex.modbusclient.ui.GateSymbolView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Binding for one block card of a rule page: gate symbol, title, gate line, lines and
 * status, with a menu button.
 */
public final class ItemLogicBlockBinding implements ViewBinding {
    /**
     * getRoot returns this with its card type, so callers can use card methods without a cast.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialButton buttonMore;

    /**
     * Typed as the app's own GateSymbolView, so bind fails with ClassCastException if the view
     * under this id is of another class.
     */
    @NonNull
    public final GateSymbolView symbol;

    @NonNull
    public final TextView textGate;

    @NonNull
    public final TextView textLines;

    @NonNull
    public final TextView textStatus;

    @NonNull
    public final TextView textTitle;

    /**
     * Reached only from bind, once all six lookups have succeeded.
     */
    private ItemLogicBlockBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton buttonMore, @NonNull GateSymbolView symbol, @NonNull TextView textGate, @NonNull TextView textLines, @NonNull TextView textStatus, @NonNull TextView textTitle) {
        this.rootView = rootView;
        this.buttonMore = buttonMore;
        this.symbol = symbol;
        this.textGate = textGate;
        this.textLines = textLines;
        this.textStatus = textStatus;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLogicBlockBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToParent is true. Attaching by hand keeps bind() working
     * on the inflated root rather than on the parent.
     */
    @NonNull
    public static ItemLogicBlockBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating against parent without attaching applies the parent's layout params to the
        // card root, yet leaves adding it to the next step.
        View root = inflater.inflate(R.layout.item_logic_block, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first missing view ends the search; id still holds its lookup for the error message.
     */
    @NonNull
    public static ItemLogicBlockBinding bind(@NonNull View rootView) {
        int id;
        // Each failed check breaks out of this block, skipping the return; the code after the
        // block runs only on failure.
        getResources:
        {
            // Ids are tried alphabetically, buttonMore first: if buttonMore and textTitle were
            // both missing, the message would name buttonMore.
            id = R.id.buttonMore;
            MaterialButton buttonMore = ViewBindings.findChildViewById(rootView, id);
            if (buttonMore == null) {
                break getResources;
            }
            id = R.id.symbol;
            GateSymbolView symbol = ViewBindings.findChildViewById(rootView, id);
            if (symbol == null) {
                break getResources;
            }
            id = R.id.textGate;
            TextView textGate = ViewBindings.findChildViewById(rootView, id);
            if (textGate == null) {
                break getResources;
            }
            id = R.id.textLines;
            TextView textLines = ViewBindings.findChildViewById(rootView, id);
            if (textLines == null) {
                break getResources;
            }
            id = R.id.textStatus;
            TextView textStatus = ViewBindings.findChildViewById(rootView, id);
            if (textStatus == null) {
                break getResources;
            }
            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break getResources;
            }
            // Throws ClassCastException unless the root is a MaterialCardView.
            return new ItemLogicBlockBinding((MaterialCardView) rootView, buttonMore, symbol, textGate, textLines, textStatus, textTitle);
        }
        // getResourceName yields the package:type/entry form, so a missing status line would be
        // reported with a name ending in id/textStatus.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
