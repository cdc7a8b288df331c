/*
 * Holds direct references to every view of the activity_branding layout, so callers can reach its
 * buttons, text inputs, logo image and text labels without looking up ids again. A caller either
 * inflates the layout through one of the two inflate methods, both of which end in bind, or passes
 * an already inflated root straight to bind. bind looks up each required id under the root in a
 * fixed order and builds the instance only when all thirty lookups succeed. Otherwise it throws,
 * naming the first missing id. Every view field is final and set once in the private constructor,
 * so a binding never changes after it is created.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

/**
 * Instances come only from bind, because the constructor is private, so every public view field is
 * non-null once an instance exists.
 */
public final class ActivityBrandingBinding implements ViewBinding {
    public final MaterialButton buttonBack;
    public final MaterialButton buttonCancel;
    public final MaterialButton buttonChooseLogo;
    public final MaterialButton buttonExport;
    public final MaterialButton buttonLoad;
    public final MaterialButton buttonRemoveLogo;
    public final MaterialButton buttonRestore;
    public final MaterialButton buttonSave;
    public final MaterialButton buttonShortcut;
    public final LinearLayout groupEditor;
    public final LinearLayout groupFooter;
    public final LinearLayout groupLogoButtons;
    public final ImageView imageLogo;
    /**
     * The six inputX editors and the six layoutX wrappers are found by separate lookups, and bind
     * does not check that an editor sits inside the wrapper with the same suffix.
     */
    public final TextInputEditText inputAboutEn;
    public final TextInputEditText inputAboutFa;
    public final TextInputEditText inputContactEn;
    public final TextInputEditText inputContactFa;
    public final TextInputEditText inputName;
    public final TextInputEditText inputTagline;
    public final TextInputLayout layoutAboutEn;
    public final TextInputLayout layoutAboutFa;
    public final TextInputLayout layoutContactEn;
    public final TextInputLayout layoutContactFa;
    public final TextInputLayout layoutName;
    public final TextInputLayout layoutTagline;
    public final TextView textFileHint;
    public final TextView textIntro;
    public final TextView textLogoHint;
    public final TextView textLogoState;
    public final TextView textRestoreHint;
    /**
     * Kept private and exposed through getRoot, typed as LinearLayout because bind casts the root
     * to that type before storing it.
     */
    private final LinearLayout rootView;

    /**
     * Takes the root first and then the views in the same order bind finds them. It stores the
     * arguments without checking them, so the non-null guarantee rests entirely on bind.
     */
    private ActivityBrandingBinding(LinearLayout rootView, MaterialButton buttonBack, MaterialButton buttonCancel, MaterialButton buttonChooseLogo, MaterialButton buttonExport, MaterialButton buttonLoad, MaterialButton buttonRemoveLogo, MaterialButton buttonRestore, MaterialButton buttonSave, MaterialButton buttonShortcut, LinearLayout groupEditor, LinearLayout groupFooter, LinearLayout groupLogoButtons, ImageView imageLogo, TextInputEditText inputAboutEn, TextInputEditText inputAboutFa, TextInputEditText inputContactEn, TextInputEditText inputContactFa, TextInputEditText inputName, TextInputEditText inputTagline, TextInputLayout layoutAboutEn, TextInputLayout layoutAboutFa, TextInputLayout layoutContactEn, TextInputLayout layoutContactFa, TextInputLayout layoutName, TextInputLayout layoutTagline, TextView textFileHint, TextView textIntro, TextView textLogoHint, TextView textLogoState, TextView textRestoreHint) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.buttonCancel = buttonCancel;
        this.buttonChooseLogo = buttonChooseLogo;
        this.buttonExport = buttonExport;
        this.buttonLoad = buttonLoad;
        this.buttonRemoveLogo = buttonRemoveLogo;
        this.buttonRestore = buttonRestore;
        this.buttonSave = buttonSave;
        this.buttonShortcut = buttonShortcut;
        this.groupEditor = groupEditor;
        this.groupFooter = groupFooter;
        this.groupLogoButtons = groupLogoButtons;
        this.imageLogo = imageLogo;
        this.inputAboutEn = inputAboutEn;
        this.inputAboutFa = inputAboutFa;
        this.inputContactEn = inputContactEn;
        this.inputContactFa = inputContactFa;
        this.inputName = inputName;
        this.inputTagline = inputTagline;
        this.layoutAboutEn = layoutAboutEn;
        this.layoutAboutFa = layoutAboutFa;
        this.layoutContactEn = layoutContactEn;
        this.layoutContactFa = layoutContactFa;
        this.layoutName = layoutName;
        this.layoutTagline = layoutTagline;
        this.textFileHint = textFileHint;
        this.textIntro = textIntro;
        this.textLogoHint = textLogoHint;
        this.textLogoState = textLogoState;
        this.textRestoreHint = textRestoreHint;
    }

    /**
     * Narrows the ViewBinding return type to LinearLayout, so callers can use layout-specific
     * methods without casting.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so the inflater cannot build LayoutParams for the root from its layout
     * attributes, and the root is left unattached.
     */
    public static ActivityBrandingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityBrandingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent while keeping attachToRoot false lets the inflater build root
        // LayoutParams that match the parent's type. The attach step then happens by hand below,
        // so bind always gets the inflated root rather than the parent, which inflate would return
        // if it attached the view itself.
        View root = inflater.inflate(R.layout.activity_branding, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each id is searched among the descendants of rootView, not on rootView itself, so the root's
     * own id plays no part in these checks.
     */
    public static ActivityBrandingBinding bind(View rootView) {
        // Holds the id of the lookup in progress. When a lookup fails, the break leaves it at that
        // id, and the code after the block reports it.
        int id;
        // Labeled block: any break skips the return and falls through to the throw, which gives
        // all thirty lookups a single failure path.
        getResources:
        {
            id = R.id.buttonBack;
            // Lookups run in this fixed order and stop at the first null, so when several views
            // are missing only the first one in this order is reported.
            MaterialButton buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break getResources;
            }
            id = R.id.buttonCancel;
            MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break getResources;
            }
            id = R.id.buttonChooseLogo;
            MaterialButton buttonChooseLogo = ViewBindings.findChildViewById(rootView, id);
            if (buttonChooseLogo == null) {
                break getResources;
            }
            id = R.id.buttonExport;
            MaterialButton buttonExport = ViewBindings.findChildViewById(rootView, id);
            if (buttonExport == null) {
                break getResources;
            }
            id = R.id.buttonLoad;
            MaterialButton buttonLoad = ViewBindings.findChildViewById(rootView, id);
            if (buttonLoad == null) {
                break getResources;
            }
            id = R.id.buttonRemoveLogo;
            MaterialButton buttonRemoveLogo = ViewBindings.findChildViewById(rootView, id);
            if (buttonRemoveLogo == null) {
                break getResources;
            }
            id = R.id.buttonRestore;
            MaterialButton buttonRestore = ViewBindings.findChildViewById(rootView, id);
            if (buttonRestore == null) {
                break getResources;
            }
            id = R.id.buttonSave;
            MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
            if (buttonSave == null) {
                break getResources;
            }
            id = R.id.buttonShortcut;
            MaterialButton buttonShortcut = ViewBindings.findChildViewById(rootView, id);
            if (buttonShortcut == null) {
                break getResources;
            }
            // The container groups are required just like the widgets, so a layout variant that
            // leaves out any of them cannot be bound at all.
            id = R.id.groupEditor;
            LinearLayout groupEditor = ViewBindings.findChildViewById(rootView, id);
            if (groupEditor == null) {
                break getResources;
            }
            id = R.id.groupFooter;
            LinearLayout groupFooter = ViewBindings.findChildViewById(rootView, id);
            if (groupFooter == null) {
                break getResources;
            }
            id = R.id.groupLogoButtons;
            LinearLayout groupLogoButtons = ViewBindings.findChildViewById(rootView, id);
            if (groupLogoButtons == null) {
                break getResources;
            }
            id = R.id.imageLogo;
            ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
            if (imageLogo == null) {
                break getResources;
            }
            id = R.id.inputAboutEn;
            TextInputEditText inputAboutEn = ViewBindings.findChildViewById(rootView, id);
            if (inputAboutEn == null) {
                break getResources;
            }
            id = R.id.inputAboutFa;
            TextInputEditText inputAboutFa = ViewBindings.findChildViewById(rootView, id);
            if (inputAboutFa == null) {
                break getResources;
            }
            id = R.id.inputContactEn;
            TextInputEditText inputContactEn = ViewBindings.findChildViewById(rootView, id);
            if (inputContactEn == null) {
                break getResources;
            }
            id = R.id.inputContactFa;
            TextInputEditText inputContactFa = ViewBindings.findChildViewById(rootView, id);
            if (inputContactFa == null) {
                break getResources;
            }
            id = R.id.inputName;
            TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
            if (inputName == null) {
                break getResources;
            }
            id = R.id.inputTagline;
            TextInputEditText inputTagline = ViewBindings.findChildViewById(rootView, id);
            if (inputTagline == null) {
                break getResources;
            }
            id = R.id.layoutAboutEn;
            TextInputLayout layoutAboutEn = ViewBindings.findChildViewById(rootView, id);
            if (layoutAboutEn == null) {
                break getResources;
            }
            id = R.id.layoutAboutFa;
            TextInputLayout layoutAboutFa = ViewBindings.findChildViewById(rootView, id);
            if (layoutAboutFa == null) {
                break getResources;
            }
            id = R.id.layoutContactEn;
            TextInputLayout layoutContactEn = ViewBindings.findChildViewById(rootView, id);
            if (layoutContactEn == null) {
                break getResources;
            }
            id = R.id.layoutContactFa;
            TextInputLayout layoutContactFa = ViewBindings.findChildViewById(rootView, id);
            if (layoutContactFa == null) {
                break getResources;
            }
            id = R.id.layoutName;
            TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
            if (layoutName == null) {
                break getResources;
            }
            id = R.id.layoutTagline;
            TextInputLayout layoutTagline = ViewBindings.findChildViewById(rootView, id);
            if (layoutTagline == null) {
                break getResources;
            }
            // The five text labels come last, so they are only checked once every button, group,
            // image, input and wrapper has been found.
            id = R.id.textFileHint;
            TextView textFileHint = ViewBindings.findChildViewById(rootView, id);
            if (textFileHint == null) {
                break getResources;
            }
            id = R.id.textIntro;
            TextView textIntro = ViewBindings.findChildViewById(rootView, id);
            if (textIntro == null) {
                break getResources;
            }
            id = R.id.textLogoHint;
            TextView textLogoHint = ViewBindings.findChildViewById(rootView, id);
            if (textLogoHint == null) {
                break getResources;
            }
            id = R.id.textLogoState;
            TextView textLogoState = ViewBindings.findChildViewById(rootView, id);
            if (textLogoState == null) {
                break getResources;
            }
            id = R.id.textRestoreHint;
            TextView textRestoreHint = ViewBindings.findChildViewById(rootView, id);
            if (textRestoreHint == null) {
                break getResources;
            }
            // The cast assumes the layout's top-level view is a LinearLayout. A different root
            // type fails here with ClassCastException, even though every child lookup succeeded.
            return new ActivityBrandingBinding((LinearLayout) rootView, buttonBack, buttonCancel, buttonChooseLogo, buttonExport, buttonLoad, buttonRemoveLogo, buttonRestore, buttonSave, buttonShortcut, groupEditor, groupFooter, groupLogoButtons, imageLogo, inputAboutEn, inputAboutFa, inputContactEn, inputContactFa, inputName, inputTagline, layoutAboutEn, layoutAboutFa, layoutContactEn, layoutContactFa, layoutName, layoutTagline, textFileHint, textIntro, textLogoHint, textLogoState, textRestoreHint);
        }
        // Example: if buttonCancel is absent, id still equals R.id.buttonCancel here.
        // getResourceName returns a name of the form package:id/buttonCancel, and the message
        // reads "Missing required view with ID: " followed by that name.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is raised as NullPointerException, so callers that want to handle a missing
        // view must catch that type.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
