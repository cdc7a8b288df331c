/*
 * Binds the fragment_alarms layout, rooted in a LinearLayout, to one object with a final, non-null
 * field per required child: a toolbar, a TabLayout, a RecyclerView, an extended floating action
 * button, a MaterialButton and two TextViews. Inflating always goes through bind, which finds each
 * child by id and throws if one is absent, so a returned instance never holds a missing view.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.cynonex.modbusclient.R;

/**
 * Instances come only from bind; the object keeps no state beyond the views found there.
 */
public final class FragmentAlarmsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton buttonAdd;

  @NonNull
  public final MaterialButton buttonClearHistory;

  @NonNull
  public final RecyclerView recyclerAlarms;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final TextView textHeldBack;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentAlarmsBinding(@NonNull LinearLayout rootView,
      @NonNull ExtendedFloatingActionButton buttonAdd,
      @NonNull MaterialButton buttonClearHistory, @NonNull RecyclerView recyclerAlarms,
      @NonNull TabLayout tabs, @NonNull TextView textEmpty, @NonNull TextView textHeldBack,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonAdd = buttonAdd;
    this.buttonClearHistory = buttonClearHistory;
    this.recyclerAlarms = recyclerAlarms;
    this.tabs = tabs;
    this.textEmpty = textEmpty;
    this.textHeldBack = textHeldBack;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlarmsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, then adds the root to parent by hand when asked; parent may be
   * null only when attachToParent is false, since addView is called on it otherwise.
   */
  @NonNull
  public static FragmentAlarmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here lets LayoutInflater build layout params for the root even though it is
    // not attached yet.
    View root = inflater.inflate(R.layout.fragment_alarms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlarmsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // A failed lookup breaks out of this block before the constructor, leaving id set to the
    // missing view's id for the error below.
    missingId: {
      id = R.id.buttonAdd;
      ExtendedFloatingActionButton buttonAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdd == null) {
        break missingId;
      }

      id = R.id.buttonClearHistory;
      MaterialButton buttonClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearHistory == null) {
        break missingId;
      }

      id = R.id.recyclerAlarms;
      RecyclerView recyclerAlarms = ViewBindings.findChildViewById(rootView, id);
      if (recyclerAlarms == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      id = R.id.textHeldBack;
      TextView textHeldBack = ViewBindings.findChildViewById(rootView, id);
      if (textHeldBack == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only reached when all seven lookups found a view; the cast to LinearLayout throws
      // ClassCastException for a root of any other type.
      return new FragmentAlarmsBinding((LinearLayout) rootView, buttonAdd, buttonClearHistory,
          recyclerAlarms, tabs, textEmpty, textHeldBack, toolbar);
    }
    // For instance, if buttonAdd, buttonClearHistory and recyclerAlarms are found but tabs is not,
    // id still holds the tabs id and the exception message ends with :id/tabs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
