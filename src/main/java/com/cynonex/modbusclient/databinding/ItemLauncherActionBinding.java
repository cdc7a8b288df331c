/*
 * Wraps one action row so its icon, title and subtitle can be set through typed fields. A row is
 * either inflated from item_launcher_action and then passed to bind, or bound from a view the
 * caller already has, such as an include inside a larger layout. bind throws a
 * NullPointerException if a child is absent, and once built the binding keeps the same three
 * views.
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
 * Binding for one gate or launcher action row. The gate and launcher layouts include
 * item_launcher_action under their own ids and wrap each include in one of these.
 */
public final class ItemLauncherActionBinding implements ViewBinding {
    /**
     * The action row itself; its id may be whatever the including layout gives it, since bind is
     * handed this view and never looks it up.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView textSubtitle;

    @NonNull
    public final TextView textTitle;

    private ItemLauncherActionBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon, @NonNull TextView textSubtitle, @NonNull TextView textTitle) {
        this.rootView = rootView;
        this.icon = icon;
        this.textSubtitle = textSubtitle;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLauncherActionBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation: the caller decides where the row goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLauncherActionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is left to addView below so that root stays the row rather than the parent
        // that inflate returns when it attaches.
        View root = inflater.inflate(R.layout.item_launcher_action, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first missing view ends the search; id still holds its lookup for the error message.
     */
    @NonNull
    public static ItemLauncherActionBinding bind(@NonNull View rootView) {
        int id;
        getResources:
        {
            // Each lookup searches only below rootView, so several wrapped rows in one screen each
            // find their own icon even though they share the id.
            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break getResources;
            }
            id = R.id.textSubtitle;
            TextView textSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (textSubtitle == null) {
                break getResources;
            }
            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break getResources;
            }
            // Throws ClassCastException unless the root is a LinearLayout.
            return new ItemLauncherActionBinding((LinearLayout) rootView, icon, textSubtitle, textTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
