/*
 * Binds the tick image and label of one drop-down option row. inflate creates the row from
 * item_list_option and passes it to bind, which finds both children by id before calling the
 * private constructor, so a binding with a missing child is never returned.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynonex.modbusclient.R;

/**
 * Binding for one option row of a list widget's drop-down: the label and a tick on the
 * current choice.
 */
public final class ItemListOptionBinding implements ViewBinding {
    /**
     * The row's own view, given back by getRoot for adding to a list or container.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView imageTick;

    @NonNull
    public final TextView textOption;

    private ItemListOptionBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageTick, @NonNull TextView textOption) {
        this.rootView = rootView;
        this.imageTick = imageTick;
        this.textOption = textOption;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemListOptionBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no layout params from a container and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemListOptionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaches with an explicit addView rather than through inflate, whose return value would
        // then be the parent and not the row.
        View root = inflater.inflate(R.layout.item_list_option, parent, false);
        if (attachToParent) {
            // Throws NullPointerException when attachToParent is true but parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first missing view ends the search; id still holds its lookup for the error message.
     */
    @NonNull
    public static ItemListOptionBinding bind(@NonNull View rootView) {
        int id;
        getResources:
        {
            // imageTick is checked first, so if both views are missing the error names imageTick.
            id = R.id.imageTick;
            ImageView imageTick = ViewBindings.findChildViewById(rootView, id);
            if (imageTick == null) {
                break getResources;
            }
            id = R.id.textOption;
            TextView textOption = ViewBindings.findChildViewById(rootView, id);
            if (textOption == null) {
                break getResources;
            }
            // Throws ClassCastException unless the root is a LinearLayout.
            return new ItemListOptionBinding((LinearLayout) rootView, imageTick, textOption);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
