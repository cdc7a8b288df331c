/*
 * Gives typed access to the views of the activity_gate layout: five launcher action entries, the
 * logo image and its frame, and four text labels. Each action entry is a nested
 * ItemLauncherActionBinding built from the view found under its id, so callers reach that entry's
 * inner views through the nested object. Creation takes the same route as the branding binding.
 * inflate ends in bind, which looks up each id in a fixed order and throws on the first one that
 * is missing.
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

import com.cynonex.modbusclient.R;

public final class ActivityGateBinding implements ViewBinding {
    /**
     * Each of these wraps a whole found view rather than a single widget, built by passing that
     * view to ItemLauncherActionBinding.bind.
     */
    public final ItemLauncherActionBinding actionAbout;
    public final ItemLauncherActionBinding actionContact;
    public final ItemLauncherActionBinding actionGuide;
    public final ItemLauncherActionBinding actionLicence;
    public final ItemLauncherActionBinding actionProjects;
    public final ImageView imageLogo;
    public final LinearLayout logoFrame;
    public final TextView textAppName;
    public final TextView textAppTagline;
    public final TextView textStatus;
    public final TextView textVersion;
    /**
     * Kept private and returned by getRoot as a LinearLayout, matching the cast made in bind.
     */
    private final LinearLayout rootView;

    private ActivityGateBinding(LinearLayout rootView, ItemLauncherActionBinding actionAbout, ItemLauncherActionBinding actionContact, ItemLauncherActionBinding actionGuide, ItemLauncherActionBinding actionLicence, ItemLauncherActionBinding actionProjects, ImageView imageLogo, LinearLayout logoFrame, TextView textAppName, TextView textAppTagline, TextView textStatus, TextView textVersion) {
        this.rootView = rootView;
        this.actionAbout = actionAbout;
        this.actionContact = actionContact;
        this.actionGuide = actionGuide;
        this.actionLicence = actionLicence;
        this.actionProjects = actionProjects;
        this.imageLogo = imageLogo;
        this.logoFrame = logoFrame;
        this.textAppName = textAppName;
        this.textAppTagline = textAppTagline;
        this.textStatus = textStatus;
        this.textVersion = textVersion;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityGateBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating against parent without attaching lets the root get LayoutParams of the parent's
     * type, and adding it by hand keeps the inflated root as the view passed to bind. parent must
     * be non-null when attachToParent is true.
     */
    public static ActivityGateBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_gate, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityGateBinding bind(View rootView) {
        // Tracks the id being looked up, so the message after the block names the lookup that
        // failed.
        int id;
        // Labeled block: a break skips the return and reaches the single throw below.
        getResources:
        {
            // The action entries are looked up first, then the logo, the frame and the labels. A
            // missing id ends the search at the first gap in this order.
            id = R.id.actionAbout;
            View actionAboutView = ViewBindings.findChildViewById(rootView, id);
            if (actionAboutView == null) {
                break getResources;
            }
            // The nested binding is built right after its view is found. If a later lookup fails,
            // the method throws and the nested bindings already created are discarded.
            ItemLauncherActionBinding actionAbout = ItemLauncherActionBinding.bind(actionAboutView);
            id = R.id.actionContact;
            View actionContactView = ViewBindings.findChildViewById(rootView, id);
            if (actionContactView == null) {
                break getResources;
            }
            ItemLauncherActionBinding actionContact = ItemLauncherActionBinding.bind(actionContactView);
            id = R.id.actionGuide;
            View actionGuideView = ViewBindings.findChildViewById(rootView, id);
            if (actionGuideView == null) {
                break getResources;
            }
            ItemLauncherActionBinding actionGuide = ItemLauncherActionBinding.bind(actionGuideView);
            id = R.id.actionLicence;
            View actionLicenceView = ViewBindings.findChildViewById(rootView, id);
            if (actionLicenceView == null) {
                break getResources;
            }
            ItemLauncherActionBinding actionLicence = ItemLauncherActionBinding.bind(actionLicenceView);
            id = R.id.actionProjects;
            View actionProjectsView = ViewBindings.findChildViewById(rootView, id);
            if (actionProjectsView == null) {
                break getResources;
            }
            ItemLauncherActionBinding actionProjects = ItemLauncherActionBinding.bind(actionProjectsView);
            id = R.id.imageLogo;
            ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
            if (imageLogo == null) {
                break getResources;
            }
            id = R.id.logoFrame;
            LinearLayout logoFrame = ViewBindings.findChildViewById(rootView, id);
            if (logoFrame == null) {
                break getResources;
            }
            id = R.id.textAppName;
            TextView textAppName = ViewBindings.findChildViewById(rootView, id);
            if (textAppName == null) {
                break getResources;
            }
            id = R.id.textAppTagline;
            TextView textAppTagline = ViewBindings.findChildViewById(rootView, id);
            if (textAppTagline == null) {
                break getResources;
            }
            id = R.id.textStatus;
            TextView textStatus = ViewBindings.findChildViewById(rootView, id);
            if (textStatus == null) {
                break getResources;
            }
            id = R.id.textVersion;
            TextView textVersion = ViewBindings.findChildViewById(rootView, id);
            if (textVersion == null) {
                break getResources;
            }
            // The cast requires the layout's top-level view to be a LinearLayout, or it fails with
            // ClassCastException after all lookups have passed.
            return new ActivityGateBinding((LinearLayout) rootView, actionAbout, actionContact, actionGuide, actionLicence, actionProjects, imageLogo, logoFrame, textAppName, textAppTagline, textStatus, textVersion);
        }
        // Example: if actionGuide is missing, id is R.id.actionGuide at the break, and its
        // resource name, of the form package:id/actionGuide, ends the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
