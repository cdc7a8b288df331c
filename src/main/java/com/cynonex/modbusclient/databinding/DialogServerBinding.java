/*
 * Binds the dialog_server layout, a ScrollView root holding twelve views: two MaterialButtons
 * (buttonScan, buttonTest), two MaterialAutoCompleteTextViews (inputGrouping, inputSharedReads),
 * four TextInputEditText fields and four TextInputLayouts. The object only resolves and exposes
 * these views; click handling and reading values are left to callers. Both inflate overloads hand
 * the inflated root to bind. bind checks the children one at a time in a fixed order and builds
 * the object only when every lookup succeeds, otherwise it throws a NullPointerException naming
 * the first missing view.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogServerBinding implements ViewBinding {

    /**
     * ScrollView root; bind casts the supplied view to this type, so a layout with another root
     * type fails there.
     */
    private final ScrollView rootView;

    /**
     * Button found by ID beneath the root; it has no listener until a caller sets one.
     */
    public final MaterialButton buttonScan;

    public final MaterialButton buttonTest;

    /**
     * Typed as MaterialAutoCompleteTextView rather than an edit-text class, so callers get its
     * auto-complete methods without a cast.
     */
    public final MaterialAutoCompleteTextView inputGrouping;

    public final TextInputEditText inputHost;

    public final TextInputEditText inputName;

    public final TextInputEditText inputPollInterval;

    public final TextInputEditText inputPort;

    /**
     * Same view type as inputGrouping; callers tell the two apart only by these field names and
     * their IDs.
     */
    public final MaterialAutoCompleteTextView inputSharedReads;

    public final TextInputLayout layoutHost;

    public final TextInputLayout layoutName;

    public final TextInputLayout layoutPollInterval;

    public final TextInputLayout layoutPort;

    private DialogServerBinding(
            ScrollView rootView,
            MaterialButton buttonScan,
            MaterialButton buttonTest,
            MaterialAutoCompleteTextView inputGrouping,
            TextInputEditText inputHost,
            TextInputEditText inputName,
            TextInputEditText inputPollInterval,
            TextInputEditText inputPort,
            MaterialAutoCompleteTextView inputSharedReads,
            TextInputLayout layoutHost,
            TextInputLayout layoutName,
            TextInputLayout layoutPollInterval,
            TextInputLayout layoutPort
    ) {
        this.rootView = rootView;
        this.buttonScan = buttonScan;
        this.buttonTest = buttonTest;
        this.inputGrouping = inputGrouping;
        this.inputHost = inputHost;
        this.inputName = inputName;
        this.inputPollInterval = inputPollInterval;
        this.inputPort = inputPort;
        this.inputSharedReads = inputSharedReads;
        this.layoutHost = layoutHost;
        this.layoutName = layoutName;
        this.layoutPollInterval = layoutPollInterval;
        this.layoutPort = layoutPort;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static DialogServerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the root's layout_* attributes are not
        // applied.
        return inflate(inflater, null, false);
    }

    public static DialogServerBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false keeps v as the inflated ScrollView even when a parent is given; attaching
        // here would make inflate return the parent, and the cast in bind would fail.
        View v = inflater.inflate(R.layout.dialog_server, parent, false);
        if (attachToParent) {
            // Added only on request, after inflation, so the returned binding always wraps the
            // layout root.
            parent.addView(v);
        }
        return bind(v);
    }

    public static DialogServerBinding bind(@NonNull View rootView) {
        // Set before every lookup so that, on failure, it still holds the ID that produced the
        // null.
        int id;

        // Lookups run buttonScan, buttonTest, inputGrouping, inputHost, inputName,
        // inputPollInterval, inputPort, inputSharedReads, then the four layouts. The nested checks
        // mean the constructor is reached only after all twelve succeed.
        id = R.id.buttonScan;
        MaterialButton buttonScan = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (buttonScan != null) {
        id = R.id.buttonTest;
        MaterialButton buttonTest = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (buttonTest != null) {
        id = R.id.inputGrouping;
        // A view that exists under this ID but has another type fails this cast with
        // ClassCastException rather than reaching the missing-view message.
        MaterialAutoCompleteTextView inputGrouping = (MaterialAutoCompleteTextView)
                ViewBindings.findChildViewById(rootView, id);
        if (inputGrouping != null) {
        id = R.id.inputHost;
        TextInputEditText inputHost = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputHost != null) {
        id = R.id.inputName;
        TextInputEditText inputName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputName != null) {
        id = R.id.inputPollInterval;
        TextInputEditText inputPollInterval = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputPollInterval != null) {
        id = R.id.inputPort;
        TextInputEditText inputPort = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputPort != null) {
        id = R.id.inputSharedReads;
        MaterialAutoCompleteTextView inputSharedReads = (MaterialAutoCompleteTextView)
                ViewBindings.findChildViewById(rootView, id);
        if (inputSharedReads != null) {
        id = R.id.layoutHost;
        TextInputLayout layoutHost = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutHost != null) {
        id = R.id.layoutName;
        TextInputLayout layoutName = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutName != null) {
        id = R.id.layoutPollInterval;
        TextInputLayout layoutPollInterval = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutPollInterval != null) {
        id = R.id.layoutPort;
        TextInputLayout layoutPort = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutPort != null) {
        // Arguments must stay in the constructor's parameter order. Several share a type, so a
        // swap would still compile and would put the wrong view in a field.
        return new DialogServerBinding((ScrollView) rootView, buttonScan, buttonTest, inputGrouping, inputHost,
                inputName, inputPollInterval, inputPort, inputSharedReads, layoutHost, layoutName,
                layoutPollInterval, layoutPort);
        }}}}}}}}}}}}
        // Example: if inputPort and layoutPort are both absent, the first seven checks pass, the
        // eighth fails, and the message names inputPort because id holds that ID.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
