/*
 * Gives typed access to the required views of the fragment_designer layout, whose root is a
 * LinearLayout: seven MaterialButtons, an extended floating action button, a CanvasView, a
 * RecyclerView, a nested LinearLayout, a switch and three TextViews. bind resolves all fifteen by
 * id in a fixed order and throws at the first one it cannot find; the two inflate methods create
 * the tree and hand it to bind. The private constructor only stores what bind found, and the final
 * fields never change afterwards.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.cynonex.modbusclient.R;
import com.cynonex.modbusclient.ui.CanvasView;

/**
 * Read-only after construction; each public field points at a view inside getRoot(), so a newly
 * inflated tree needs a new binding.
 */
public final class FragmentDesignerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton buttonAddBlock;

  @NonNull
  public final MaterialButton buttonAlarms;

  @NonNull
  public final MaterialButton buttonConnection;

  @NonNull
  public final MaterialButton buttonLock;

  @NonNull
  public final MaterialButton buttonMenu;

  @NonNull
  public final MaterialButton buttonPages;

  @NonNull
  public final MaterialButton buttonRun;

  @NonNull
  public final MaterialButton buttonTools;

  @NonNull
  public final CanvasView canvas;

  @NonNull
  public final RecyclerView listBlocks;

  /**
   * A LinearLayout found inside the root, separate from rootView even though both have the same
   * type.
   */
  @NonNull
  public final LinearLayout ruleBody;

  @NonNull
  public final MaterialSwitch switchRuleEnabled;

  @NonNull
  public final TextView textBlocksEmpty;

  @NonNull
  public final TextView textRuleOrder;

  @NonNull
  public final TextView textRuleStatus;

  private FragmentDesignerBinding(@NonNull LinearLayout rootView,
      @NonNull ExtendedFloatingActionButton buttonAddBlock,
      @NonNull MaterialButton buttonAlarms, @NonNull MaterialButton buttonConnection,
      @NonNull MaterialButton buttonLock, @NonNull MaterialButton buttonMenu,
      @NonNull MaterialButton buttonPages, @NonNull MaterialButton buttonRun,
      @NonNull MaterialButton buttonTools, @NonNull CanvasView canvas,
      @NonNull RecyclerView listBlocks, @NonNull LinearLayout ruleBody,
      @NonNull MaterialSwitch switchRuleEnabled, @NonNull TextView textBlocksEmpty,
      @NonNull TextView textRuleOrder, @NonNull TextView textRuleStatus) {
    this.rootView = rootView;
    this.buttonAddBlock = buttonAddBlock;
    this.buttonAlarms = buttonAlarms;
    this.buttonConnection = buttonConnection;
    this.buttonLock = buttonLock;
    this.buttonMenu = buttonMenu;
    this.buttonPages = buttonPages;
    this.buttonRun = buttonRun;
    this.buttonTools = buttonTools;
    this.canvas = canvas;
    this.listBlocks = listBlocks;
    this.ruleBody = ruleBody;
    this.switchRuleEnabled = switchRuleEnabled;
    this.textBlocksEmpty = textBlocksEmpty;
    this.textRuleOrder = textRuleOrder;
    this.textRuleStatus = textRuleStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root is returned unattached.
   */
  @NonNull
  public static FragmentDesignerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDesignerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached; parent, when given, only shapes the root's layout params, and
    // attaching is done below if requested.
    View root = inflater.inflate(R.layout.fragment_designer, parent, false);
    // attachToParent true with a null parent ends in a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind searches from root, so it works the same whether root was attached or not.
    return bind(root);
  }

  @NonNull
  public static FragmentDesignerBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // Any break jumps past the constructor call to the error path, with id set to the id just
    // looked up.
    missingId: {
      // buttonAddBlock is checked first, so it is the one named when every lookup would fail.
      id = R.id.buttonAddBlock;
      ExtendedFloatingActionButton buttonAddBlock = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddBlock == null) {
        break missingId;
      }

      id = R.id.buttonAlarms;
      MaterialButton buttonAlarms = ViewBindings.findChildViewById(rootView, id);
      if (buttonAlarms == null) {
        break missingId;
      }

      id = R.id.buttonConnection;
      MaterialButton buttonConnection = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnection == null) {
        break missingId;
      }

      id = R.id.buttonLock;
      MaterialButton buttonLock = ViewBindings.findChildViewById(rootView, id);
      if (buttonLock == null) {
        break missingId;
      }

      id = R.id.buttonMenu;
      MaterialButton buttonMenu = ViewBindings.findChildViewById(rootView, id);
      if (buttonMenu == null) {
        break missingId;
      }

      id = R.id.buttonPages;
      MaterialButton buttonPages = ViewBindings.findChildViewById(rootView, id);
      if (buttonPages == null) {
        break missingId;
      }

      id = R.id.buttonRun;
      MaterialButton buttonRun = ViewBindings.findChildViewById(rootView, id);
      if (buttonRun == null) {
        break missingId;
      }

      id = R.id.buttonTools;
      MaterialButton buttonTools = ViewBindings.findChildViewById(rootView, id);
      if (buttonTools == null) {
        break missingId;
      }

      // Assigning to a CanvasView variable inserts a cast, so a view of another class under this
      // id throws ClassCastException here rather than breaking out.
      id = R.id.canvas;
      CanvasView canvas = ViewBindings.findChildViewById(rootView, id);
      if (canvas == null) {
        break missingId;
      }

      id = R.id.listBlocks;
      RecyclerView listBlocks = ViewBindings.findChildViewById(rootView, id);
      if (listBlocks == null) {
        break missingId;
      }

      id = R.id.ruleBody;
      LinearLayout ruleBody = ViewBindings.findChildViewById(rootView, id);
      if (ruleBody == null) {
        break missingId;
      }

      id = R.id.switchRuleEnabled;
      MaterialSwitch switchRuleEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchRuleEnabled == null) {
        break missingId;
      }

      id = R.id.textBlocksEmpty;
      TextView textBlocksEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textBlocksEmpty == null) {
        break missingId;
      }

      id = R.id.textRuleOrder;
      TextView textRuleOrder = ViewBindings.findChildViewById(rootView, id);
      if (textRuleOrder == null) {
        break missingId;
      }

      id = R.id.textRuleStatus;
      TextView textRuleStatus = ViewBindings.findChildViewById(rootView, id);
      if (textRuleStatus == null) {
        break missingId;
      }

      // All fifteen lookups have succeeded here; the root must itself be a LinearLayout, or this
      // cast throws ClassCastException.
      return new FragmentDesignerBinding((LinearLayout) rootView, buttonAddBlock, buttonAlarms,
          buttonConnection, buttonLock, buttonMenu, buttonPages, buttonRun, buttonTools, canvas,
          listBlocks, ruleBody, switchRuleEnabled, textBlocksEmpty, textRuleOrder, textRuleStatus);
    }
    // Example: with the first ten views present but ruleBody absent, id still holds the ruleBody
    // id and the message ends with :id/ruleBody.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is caught here, so the exception reaches whoever called bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
