/*
 * Gives typed access to the heading row, its chevron icon, the heading text and the section text
 * of one document section. The inflate overloads build the tree from item_doc_section and hand its
 * root to bind, which looks up each child by id and calls the private constructor only when all
 * four are found. Callers then change those views through the public final fields, which never
 * point elsewhere after construction.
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
 * Binding for one folding section of a document: the heading row with its chevron and
 * the section text.
 */
public final class ItemDocSectionBinding implements ViewBinding {
    /**
     * The outermost view of the section, returned by getRoot; rowHeading is a separate
     * LinearLayout found beneath it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView iconChevron;

    @NonNull
    public final LinearLayout rowHeading;

    @NonNull
    public final TextView textHeading;

    @NonNull
    public final TextView textSection;

    /**
     * Reached only from bind, so every argument has passed its null check.
     */
    private ItemDocSectionBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconChevron, @NonNull LinearLayout rowHeading, @NonNull TextView textHeading, @NonNull TextView textSection) {
        this.rootView = rootView;
        this.iconChevron = iconChevron;
        this.rowHeading = rowHeading;
        this.textHeading = textHeading;
        this.textSection = textSection;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDocSectionBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, leaving the caller to add the section to a container later.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDocSectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only for layout params; attaching here would make inflate return
        // the parent, so the row is added by hand below.
        View root = inflater.inflate(R.layout.item_doc_section, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first missing view ends the search; id still holds its lookup for the error message.
     */
    @NonNull
    public static ItemDocSectionBinding bind(@NonNull View rootView) {
        int id;
        getResources:
        {
            // Children are checked in this order, and the first one missing is the one named in
            // the NullPointerException message.
            id = R.id.iconChevron;
            ImageView iconChevron = ViewBindings.findChildViewById(rootView, id);
            if (iconChevron == null) {
                break getResources;
            }
            id = R.id.rowHeading;
            LinearLayout rowHeading = ViewBindings.findChildViewById(rootView, id);
            if (rowHeading == null) {
                break getResources;
            }
            id = R.id.textHeading;
            TextView textHeading = ViewBindings.findChildViewById(rootView, id);
            if (textHeading == null) {
                break getResources;
            }
            id = R.id.textSection;
            TextView textSection = ViewBindings.findChildViewById(rootView, id);
            if (textSection == null) {
                break getResources;
            }
            // Throws ClassCastException unless the root is a LinearLayout.
            return new ItemDocSectionBinding((LinearLayout) rootView, iconChevron, rowHeading, textHeading, textSection);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
