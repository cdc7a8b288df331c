/*
 * Typed holder for the dialog_server_address layout: a LinearLayout root with host and port
 * TextInputEditText fields and the TextInputLayouts layoutHost and layoutPort. Callers get an
 * instance from inflate or from bind. The two inflate overloads differ only in how they treat the
 * parent, and all construction goes through bind. Because bind checks every ID first, every public
 * field of a returned instance is non-null.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogServerAddressBinding implements ViewBinding {

    /**
     * Returned by getRoot as a LinearLayout; bind casts the supplied view to that type.
     */
    private final LinearLayout rootView;

    public final TextInputEditText inputHost;

    public final TextInputEditText inputPort;

    public final TextInputLayout layoutHost;

    public final TextInputLayout layoutPort;

    private DialogServerAddressBinding(
            LinearLayout rootView,
            TextInputEditText inputHost,
            TextInputEditText inputPort,
            TextInputLayout layoutHost,
            TextInputLayout layoutPort
    ) {
        this.rootView = rootView;
        this.inputHost = inputHost;
        this.inputPort = inputPort;
        this.layoutHost = layoutHost;
        this.layoutPort = layoutPort;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogServerAddressBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating with no parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogServerAddressBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // With false, the inflater uses the parent only to build layout params and returns the
        // inflated root itself, which is what bind expects.
        View v = inflater.inflate(R.layout.dialog_server_address, parent, false);
        if (attachToParent) {
            // Attachment happens only when requested, and only after inflation; a null parent with
            // attachToParent true cannot be used here.
            parent.addView(v);
        }
        return bind(v);
    }

    @NonNull
    public static DialogServerAddressBinding bind(@NonNull View rootView) {
        // Updated before each of the four lookups so the failure message points at the view that
        // was not found.
        int id;

        // Lookup order is inputHost, inputPort, layoutHost, layoutPort; when several views are
        // missing, the earliest in this order is the one reported.
        id = R.id.inputHost;
        TextInputEditText inputHost = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputHost != null) {
        id = R.id.inputPort;
        TextInputEditText inputPort = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputPort != null) {
        id = R.id.layoutHost;
        TextInputLayout layoutHost = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutHost != null) {
        id = R.id.layoutPort;
        TextInputLayout layoutPort = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutPort != null) {
        // Construction happens only inside the innermost check, so a partially populated binding
        // is never returned.
        return new DialogServerAddressBinding((LinearLayout) rootView, inputHost, inputPort, layoutHost,
                layoutPort);
        }}}}
        // getResourceName turns the numeric ID into its package:type/name form for the message.
        // This throw is the only exit when a view is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
