/*
 * Gives typed access to the views of the activity_info layout, so callers can use them without
 * their own lookups. Both inflate methods end in bind, and a caller can also hand bind a root it
 * inflated itself. bind looks up six child views in a fixed order and builds the binding only if
 * every one is found; otherwise it throws, naming the first ID that was missing.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cynonex.modbusclient.R;

/**
 * The constructor is private, so bind is the only way to create an instance, and it passes in only
 * views it actually found.
 */
public final class ActivityInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonBack;

  @NonNull
  public final MaterialButton buttonLanguage;

  @NonNull
  public final LinearLayout listSections;

  @NonNull
  public final NestedScrollView scrollBody;

  @NonNull
  public final TextView textBody;

  @NonNull
  public final TextView textTitle;

  private ActivityInfoBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonBack,
      @NonNull MaterialButton buttonLanguage, @NonNull LinearLayout listSections,
      @NonNull NestedScrollView scrollBody, @NonNull TextView textBody,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonLanguage = buttonLanguage;
    this.listSections = listSections;
    this.scrollBody = scrollBody;
    this.textBody = textBody;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the inflated root no layout params from a container and attaches it
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that layout params can be built for it, but attachment is always
    // false here and is done by addView instead, so the view returned is the layout's own root.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so when a break leaves this block, id still
    // names the view that was not found.
    missingId: {
      id = R.id.buttonBack;
      MaterialButton buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonLanguage;
      MaterialButton buttonLanguage = ViewBindings.findChildViewById(rootView, id);
      if (buttonLanguage == null) {
        break missingId;
      }

      id = R.id.listSections;
      LinearLayout listSections = ViewBindings.findChildViewById(rootView, id);
      if (listSections == null) {
        break missingId;
      }

      id = R.id.scrollBody;
      NestedScrollView scrollBody = ViewBindings.findChildViewById(rootView, id);
      if (scrollBody == null) {
        break missingId;
      }

      id = R.id.textBody;
      TextView textBody = ViewBindings.findChildViewById(rootView, id);
      if (textBody == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root given to bind is not a LinearLayout.
      return new ActivityInfoBinding((LinearLayout) rootView, buttonBack, buttonLanguage,
          listSections, scrollBody, textBody, textTitle);
    }
    // The name has the form "com.cynonex.modbusclient:id/textTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
