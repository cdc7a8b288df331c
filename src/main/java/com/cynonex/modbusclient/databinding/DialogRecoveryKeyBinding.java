/*
 * Holds the two TextViews of the dialog_recovery_key layout, whose root is a ScrollView, so
 * callers can set their text without looking the views up. inflate creates the tree and passes it
 * to bind. bind resolves both children and builds the object, or throws when one is absent.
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

import com.cynonex.modbusclient.R;

public final class DialogRecoveryKeyBinding implements ViewBinding {

    /**
     * ScrollView root; getRoot returns it with this narrower type so callers need no cast.
     */
    private final ScrollView rootView;

    public final TextView textKey;

    public final TextView textMessage;

    private DialogRecoveryKeyBinding(
            ScrollView rootView,
            TextView textKey,
            TextView textMessage
    ) {
        this.rootView = rootView;
        this.textKey = textKey;
        this.textMessage = textMessage;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static DialogRecoveryKeyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogRecoveryKeyBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated detached, so the inflater returns the layout root rather than the parent;
        // attachment is left to the check below.
        View v = inflater.inflate(R.layout.dialog_recovery_key, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    public static DialogRecoveryKeyBinding bind(@NonNull View rootView) {
        int id;

        id = R.id.textKey;
        TextView textKey = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textKey != null) {
        id = R.id.textMessage;
        TextView textMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textMessage != null) {
        return new DialogRecoveryKeyBinding((ScrollView) rootView, textKey, textMessage);
        }}
        // id keeps the last ID tried, so the message names textKey if that view is missing, and
        // otherwise textMessage.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
