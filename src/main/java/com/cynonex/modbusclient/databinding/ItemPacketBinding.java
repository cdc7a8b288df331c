/*
 * Holds final, typed references to the views of one item_packet row: a LinearLayout root whose
 * text views, hex row and rule view are found by ID. An instance comes either from inflating the
 * layout through an inflate overload or from passing an existing view to bind. bind looks up the
 * six children in a fixed order and throws a NullPointerException naming the first missing ID.
 * Each binding stays tied to the one view tree it was built from.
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

import com.cynonex.modbusclient.R;

public final class ItemPacketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a plain View, so bind accepts a view of any class under this ID.
   */
  @NonNull
  public final View hexRule;

  /**
   * A container distinct from textHex. Both are looked up separately, so both IDs must exist in
   * the layout.
   */
  @NonNull
  public final LinearLayout rowHex;

  @NonNull
  public final TextView textDirection;

  @NonNull
  public final TextView textHex;

  @NonNull
  public final TextView textSummary;

  @NonNull
  public final TextView textTime;

  private ItemPacketBinding(@NonNull LinearLayout rootView, @NonNull View hexRule,
      @NonNull LinearLayout rowHex, @NonNull TextView textDirection, @NonNull TextView textHex,
      @NonNull TextView textSummary, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.hexRule = hexRule;
    this.rowHex = rowHex;
    this.textDirection = textDirection;
    this.textHex = textHex;
    this.textSummary = textSummary;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPacketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPacketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as this row's root. Adding it to
    // parent, when asked, is done explicitly below.
    View root = inflater.inflate(R.layout.item_packet, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPacketBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its ID.
    int id;
    // Lookups run hexRule, rowHex, textDirection, textHex, textSummary, then textTime. If rowHex
    // and textTime are both absent, the message names rowHex only, since the block is left at the
    // first failure.
    missingId: {
      id = R.id.hexRule;
      View hexRule = ViewBindings.findChildViewById(rootView, id);
      if (hexRule == null) {
        break missingId;
      }

      id = R.id.rowHex;
      LinearLayout rowHex = ViewBindings.findChildViewById(rootView, id);
      if (rowHex == null) {
        break missingId;
      }

      id = R.id.textDirection;
      TextView textDirection = ViewBindings.findChildViewById(rootView, id);
      if (textDirection == null) {
        break missingId;
      }

      id = R.id.textHex;
      TextView textHex = ViewBindings.findChildViewById(rootView, id);
      if (textHex == null) {
        break missingId;
      }

      id = R.id.textSummary;
      TextView textSummary = ViewBindings.findChildViewById(rootView, id);
      if (textSummary == null) {
        break missingId;
      }

      id = R.id.textTime;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      // All six children were found. The root must still be a LinearLayout, or this cast throws a
      // ClassCastException.
      return new ItemPacketBinding((LinearLayout) rootView, hexRule, rowHex, textDirection, textHex,
          textSummary, textTime);
    }
    // Converts the failed numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
