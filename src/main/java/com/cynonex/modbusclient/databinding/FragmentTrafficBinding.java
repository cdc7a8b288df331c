/*
 * Collects the required views of the fragment_traffic layout, rooted in a LinearLayout, into final
 * fields: four MaterialButtons, a RecyclerView, three MaterialSwitches, two TextViews and a
 * toolbar. Either inflate overload creates the tree and passes it to bind; bind can also wrap a
 * tree inflated by other means. bind looks up each child by id and calls the private constructor
 * only when none is missing, so a returned binding never holds a null view.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.cynonex.modbusclient.R;

/**
 * All state is the root and the eleven views captured at bind time; nothing is reassigned later.
 */
public final class FragmentTrafficBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonClear;

  @NonNull
  public final MaterialButton buttonConnection;

  @NonNull
  public final MaterialButton buttonRun;

  @NonNull
  public final MaterialButton buttonShare;

  @NonNull
  public final RecyclerView recyclerPackets;

  @NonNull
  public final MaterialSwitch switchAutoScroll;

  @NonNull
  public final MaterialSwitch switchShowHex;

  @NonNull
  public final MaterialSwitch switchWritesOnly;

  @NonNull
  public final TextView textCounters;

  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private so instances are made only by bind, after every argument has been checked against
   * null.
   */
  private FragmentTrafficBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonClear,
      @NonNull MaterialButton buttonConnection, @NonNull MaterialButton buttonRun,
      @NonNull MaterialButton buttonShare, @NonNull RecyclerView recyclerPackets,
      @NonNull MaterialSwitch switchAutoScroll, @NonNull MaterialSwitch switchShowHex,
      @NonNull MaterialSwitch switchWritesOnly, @NonNull TextView textCounters,
      @NonNull TextView textEmpty, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonClear = buttonClear;
    this.buttonConnection = buttonConnection;
    this.buttonRun = buttonRun;
    this.buttonShare = buttonShare;
    this.recyclerPackets = recyclerPackets;
    this.switchAutoScroll = switchAutoScroll;
    this.switchShowHex = switchShowHex;
    this.switchWritesOnly = switchWritesOnly;
    this.textCounters = textCounters;
    this.textEmpty = textEmpty;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): no parent and no attaching.
   */
  @NonNull
  public static FragmentTrafficBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTrafficBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; parent, if any, is used only for the root's layout params,
    // and the addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_traffic, parent, false);
    // Requires a non-null parent when attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTrafficBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // A missing view makes its check break out of this block, skipping the return, while id keeps
    // the value of that lookup.
    missingId: {
      id = R.id.buttonClear;
      MaterialButton buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.buttonConnection;
      MaterialButton buttonConnection = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnection == null) {
        break missingId;
      }

      id = R.id.buttonRun;
      MaterialButton buttonRun = ViewBindings.findChildViewById(rootView, id);
      if (buttonRun == null) {
        break missingId;
      }

      id = R.id.buttonShare;
      MaterialButton buttonShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonShare == null) {
        break missingId;
      }

      id = R.id.recyclerPackets;
      RecyclerView recyclerPackets = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPackets == null) {
        break missingId;
      }

      id = R.id.switchAutoScroll;
      MaterialSwitch switchAutoScroll = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoScroll == null) {
        break missingId;
      }

      id = R.id.switchShowHex;
      MaterialSwitch switchShowHex = ViewBindings.findChildViewById(rootView, id);
      if (switchShowHex == null) {
        break missingId;
      }

      id = R.id.switchWritesOnly;
      MaterialSwitch switchWritesOnly = ViewBindings.findChildViewById(rootView, id);
      if (switchWritesOnly == null) {
        break missingId;
      }

      id = R.id.textCounters;
      TextView textCounters = ViewBindings.findChildViewById(rootView, id);
      if (textCounters == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      // toolbar is the last lookup, so it is named only when all ten views before it were found.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // With all eleven views found, the root is cast to LinearLayout, which throws
      // ClassCastException if the root has another type.
      return new FragmentTrafficBinding((LinearLayout) rootView, buttonClear, buttonConnection,
          buttonRun, buttonShare, recyclerPackets, switchAutoScroll, switchShowHex, switchWritesOnly,
          textCounters, textEmpty, toolbar);
    }
    // getResourceName turns the stored id into a readable name; for example, a layout lacking only
    // switchShowHex gives a message ending with :id/switchShowHex.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
