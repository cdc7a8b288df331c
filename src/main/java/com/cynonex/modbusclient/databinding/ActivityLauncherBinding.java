/*
 * Gives typed access to the views of the activity_launcher layout, in which six action rows are
 * included sub-layouts rather than plain views. Both inflate methods end in bind, which looks up
 * children by ID in a fixed order. As soon as an action row is found, it is wrapped in its own
 * ItemLauncherActionBinding, so that row's inner views are reached through that nested binding.
 * The instance is built only after all eight lookups succeed; the first missing ID stops the
 * search and is reported in a NullPointerException.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.cynonex.modbusclient.R;

/**
 * The constructor is private, so bind is the only way to create an instance. Each action field
 * holds a nested binding, not a bare view.
 */
public final class ActivityLauncherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ItemLauncherActionBinding actionBranding;

  @NonNull
  public final ItemLauncherActionBinding actionCreate;

  @NonNull
  public final ItemLauncherActionBinding actionExit;

  @NonNull
  public final ItemLauncherActionBinding actionImport;

  @NonNull
  public final ItemLauncherActionBinding actionLoad;

  @NonNull
  public final ItemLauncherActionBinding actionRemove;

  @NonNull
  public final TextView textSubtitle;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityLauncherBinding(@NonNull LinearLayout rootView,
      @NonNull ItemLauncherActionBinding actionBranding,
      @NonNull ItemLauncherActionBinding actionCreate,
      @NonNull ItemLauncherActionBinding actionExit,
      @NonNull ItemLauncherActionBinding actionImport,
      @NonNull ItemLauncherActionBinding actionLoad,
      @NonNull ItemLauncherActionBinding actionRemove, @NonNull TextView textSubtitle,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.actionBranding = actionBranding;
    this.actionCreate = actionCreate;
    this.actionExit = actionExit;
    this.actionImport = actionImport;
    this.actionLoad = actionLoad;
    this.actionRemove = actionRemove;
    this.textSubtitle = textSubtitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root comes back detached and without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses false for attachment, so the returned root is the layout's own root;
    // when attachToParent is true, the root is added to the parent afterwards.
    View root = inflater.inflate(R.layout.activity_launcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLauncherBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so after a break it holds exactly the ID that failed,
    // and the message below can name it.
    missingId: {
      id = R.id.actionBranding;
      View actionBranding = ViewBindings.findChildViewById(rootView, id);
      if (actionBranding == null) {
        break missingId;
      }
      // The nested bind runs right after its row is found and before the next outer ID is
      // searched, so any failure raised inside it comes before the later outer IDs are checked.
      ItemLauncherActionBinding binding_actionBranding = ItemLauncherActionBinding.bind(actionBranding);

      id = R.id.actionCreate;
      View actionCreate = ViewBindings.findChildViewById(rootView, id);
      if (actionCreate == null) {
        break missingId;
      }
      ItemLauncherActionBinding binding_actionCreate = ItemLauncherActionBinding.bind(actionCreate);

      id = R.id.actionExit;
      View actionExit = ViewBindings.findChildViewById(rootView, id);
      if (actionExit == null) {
        break missingId;
      }
      ItemLauncherActionBinding binding_actionExit = ItemLauncherActionBinding.bind(actionExit);

      id = R.id.actionImport;
      View actionImport = ViewBindings.findChildViewById(rootView, id);
      if (actionImport == null) {
        break missingId;
      }
      ItemLauncherActionBinding binding_actionImport = ItemLauncherActionBinding.bind(actionImport);

      id = R.id.actionLoad;
      View actionLoad = ViewBindings.findChildViewById(rootView, id);
      if (actionLoad == null) {
        break missingId;
      }
      ItemLauncherActionBinding binding_actionLoad = ItemLauncherActionBinding.bind(actionLoad);

      id = R.id.actionRemove;
      View actionRemove = ViewBindings.findChildViewById(rootView, id);
      if (actionRemove == null) {
        break missingId;
      }
      ItemLauncherActionBinding binding_actionRemove = ItemLauncherActionBinding.bind(actionRemove);

      // Lookup order decides which ID is reported: if both textSubtitle and toolbar were absent,
      // only textSubtitle would be named, because the search stops at the first miss.
      id = R.id.textSubtitle;
      TextView textSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a LinearLayout.
      return new ActivityLauncherBinding((LinearLayout) rootView, binding_actionBranding,
          binding_actionCreate, binding_actionExit, binding_actionImport, binding_actionLoad,
          binding_actionRemove, textSubtitle, toolbar);
    }
    // The message carries the full resource name, for example "com.cynonex.modbusclient:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
