/*
 * Turns the inflated dialog_global_settings layout into an object with one typed, final field for
 * each of its child views, so callers don't have to look the children up themselves. Both inflate
 * overloads run through bind, which looks up each required ID in turn and only then calls the
 * private constructor. As a result, any instance that exists has all its fields set. The binding
 * holds no other state, and its views are reached either through the public fields or through
 * getRoot.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

/**
 * ViewBinding para dialog_global_settings.xml.
 */
public final class DialogGlobalSettingsBinding implements ViewBinding {

    /**
     * Kept private and exposed only through getRoot. It is the same view object that bind
     * searched, cast to LinearLayout.
     */
    private final LinearLayout rootView;

    /**
     * Child views are public and final so callers can read them directly. bind checks each one for
     * null before construction, so none of them is null on a built binding.
     */
    public final MaterialButton buttonBack;
    public final MaterialButton buttonCancel;
    public final MaterialButton buttonSave;
    public final TextInputEditText inputDelay;
    public final TextInputEditText inputGridSize;
    public final TextInputEditText inputMaxGap;
    public final MaterialAutoCompleteTextView inputOrientation;
    public final TextInputEditText inputTimeout;
    public final TextInputLayout layoutDelay;
    public final TextInputLayout layoutGridSize;
    public final TextInputLayout layoutMaxGap;
    public final TextInputLayout layoutTimeout;
    public final MaterialSwitch switchFullScreen;
    public final MaterialSwitch switchGroupReads;
    public final MaterialSwitch switchShareReads;
    public final MaterialSwitch switchShowGrid;
    public final MaterialSwitch switchSnapToGrid;

    /**
     * The constructor is private so that instances can only come from bind, which has already
     * rejected missing views.
     */
    private DialogGlobalSettingsBinding(
            LinearLayout rootView,
            MaterialButton buttonBack,
            MaterialButton buttonCancel,
            MaterialButton buttonSave,
            TextInputEditText inputDelay,
            TextInputEditText inputGridSize,
            TextInputEditText inputMaxGap,
            MaterialAutoCompleteTextView inputOrientation,
            TextInputEditText inputTimeout,
            TextInputLayout layoutDelay,
            TextInputLayout layoutGridSize,
            TextInputLayout layoutMaxGap,
            TextInputLayout layoutTimeout,
            MaterialSwitch switchFullScreen,
            MaterialSwitch switchGroupReads,
            MaterialSwitch switchShareReads,
            MaterialSwitch switchShowGrid,
            MaterialSwitch switchSnapToGrid) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.buttonCancel = buttonCancel;
        this.buttonSave = buttonSave;
        this.inputDelay = inputDelay;
        this.inputGridSize = inputGridSize;
        this.inputMaxGap = inputMaxGap;
        this.inputOrientation = inputOrientation;
        this.inputTimeout = inputTimeout;
        this.layoutDelay = layoutDelay;
        this.layoutGridSize = layoutGridSize;
        this.layoutMaxGap = layoutMaxGap;
        this.layoutTimeout = layoutTimeout;
        this.switchFullScreen = switchFullScreen;
        this.switchGroupReads = switchGroupReads;
        this.switchShareReads = switchShareReads;
        this.switchShowGrid = switchShowGrid;
        this.switchSnapToGrid = switchSnapToGrid;
    }

    /**
     * Required by ViewBinding. It returns the layout root that the caller shows or adds to a
     * container.
     */
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Overload with no parent. The view is inflated without layout params from a container and is
     * left detached, so the caller must place getRoot somewhere.
     */
    @NonNull
    public static DialogGlobalSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and binds it. When attachToParent is true, parent must be non-null,
     * because parent.addView is called on it directly.
     */
    @NonNull
    public static DialogGlobalSettingsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is told not to attach, so it returns the layout root itself and not parent.
        // A non-null parent only supplies the layout params.
        View v = inflater.inflate(R.layout.dialog_global_settings, parent, false);
        // Attaching by hand afterwards means v stays the view passed to bind in both branches.
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    /**
     * Searches under view for each required ID in a fixed order and stops at the first one that is
     * missing, throwing NullPointerException with that ID's resource name. For example, if
     * buttonCancel and switchShowGrid are both absent, only buttonCancel is reported. view must be
     * this layout's LinearLayout root, otherwise the cast at the end throws ClassCastException.
     */
    @NonNull
    public static DialogGlobalSettingsBinding bind(@NonNull View view) {
        // A single variable is reused for every lookup, so each error message reports the ID that
        // was just tried.
        int id;
        id = R.id.buttonBack;
        MaterialButton buttonBack = ViewBindings.findChildViewById(view, id);
        if (buttonBack == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.buttonCancel;
        MaterialButton buttonCancel = ViewBindings.findChildViewById(view, id);
        if (buttonCancel == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.buttonSave;
        MaterialButton buttonSave = ViewBindings.findChildViewById(view, id);
        if (buttonSave == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.inputDelay;
        TextInputEditText inputDelay = ViewBindings.findChildViewById(view, id);
        if (inputDelay == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.inputGridSize;
        TextInputEditText inputGridSize = ViewBindings.findChildViewById(view, id);
        if (inputGridSize == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.inputMaxGap;
        TextInputEditText inputMaxGap = ViewBindings.findChildViewById(view, id);
        if (inputMaxGap == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        // Unlike the other inputs, this one is an auto-complete field, so the lookup is typed as
        // MaterialAutoCompleteTextView.
        id = R.id.inputOrientation;
        MaterialAutoCompleteTextView inputOrientation = ViewBindings.findChildViewById(view, id);
        if (inputOrientation == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.inputTimeout;
        TextInputEditText inputTimeout = ViewBindings.findChildViewById(view, id);
        if (inputTimeout == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.layoutDelay;
        TextInputLayout layoutDelay = ViewBindings.findChildViewById(view, id);
        if (layoutDelay == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.layoutGridSize;
        TextInputLayout layoutGridSize = ViewBindings.findChildViewById(view, id);
        if (layoutGridSize == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.layoutMaxGap;
        TextInputLayout layoutMaxGap = ViewBindings.findChildViewById(view, id);
        if (layoutMaxGap == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.layoutTimeout;
        TextInputLayout layoutTimeout = ViewBindings.findChildViewById(view, id);
        if (layoutTimeout == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.switchFullScreen;
        MaterialSwitch switchFullScreen = ViewBindings.findChildViewById(view, id);
        if (switchFullScreen == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.switchGroupReads;
        MaterialSwitch switchGroupReads = ViewBindings.findChildViewById(view, id);
        if (switchGroupReads == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.switchShareReads;
        MaterialSwitch switchShareReads = ViewBindings.findChildViewById(view, id);
        if (switchShareReads == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.switchShowGrid;
        MaterialSwitch switchShowGrid = ViewBindings.findChildViewById(view, id);
        if (switchShowGrid == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.switchSnapToGrid;
        MaterialSwitch switchSnapToGrid = ViewBindings.findChildViewById(view, id);
        if (switchSnapToGrid == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        // The cast of the root comes only after all children have been found. This means a root of
        // the wrong type surfaces as ClassCastException, and only once no ID is missing.
        return new DialogGlobalSettingsBinding(
                (LinearLayout) view,
                buttonBack,
                buttonCancel,
                buttonSave,
                inputDelay,
                inputGridSize,
                inputMaxGap,
                inputOrientation,
                inputTimeout,
                layoutDelay,
                layoutGridSize,
                layoutMaxGap,
                layoutTimeout,
                switchFullScreen,
                switchGroupReads,
                switchShareReads,
                switchShowGrid,
                switchSnapToGrid);
    }
}
