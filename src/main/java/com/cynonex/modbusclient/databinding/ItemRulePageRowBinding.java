/*
 * Binds one item_rule_page_row card to typed references for its title, subtitle and order texts,
 * an icon, an enable switch and a more button. Both inflate overloads inflate the layout without
 * attaching it, optionally add it to the parent, and then call bind. bind resolves each child once
 * in a fixed order and throws a NullPointerException naming the first ID it cannot find. The
 * fields are final, so a binding always refers to the same views.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.cynonex.modbusclient.R;

public final class ItemRulePageRowBinding implements ViewBinding {
  /**
   * The card root. bind casts the supplied view to this class, so a different root type fails with
   * a ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton buttonMore;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final MaterialSwitch switchEnabled;

  @NonNull
  public final TextView textOrder;

  @NonNull
  public final TextView textSubtitle;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so every instance passes through bind and holds only non-null views.
   */
  private ItemRulePageRowBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton buttonMore, @NonNull ImageView icon,
      @NonNull MaterialSwitch switchEnabled, @NonNull TextView textOrder,
      @NonNull TextView textSubtitle, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonMore = buttonMore;
    this.icon = icon;
    this.switchEnabled = switchEnabled;
    this.textOrder = textOrder;
    this.textSubtitle = textSubtitle;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRulePageRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the card gets no container layout parameters until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRulePageRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the card itself. The parent, if any, only shapes
    // layout parameters until addView below.
    View root = inflater.inflate(R.layout.item_rule_page_row, parent, false);
    if (attachToParent) {
      // Requires a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRulePageRowBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its ID.
    int id;
    // The order is buttonMore, icon, switchEnabled, textOrder, textSubtitle, textTitle. If
    // switchEnabled and textTitle are both missing, only switchEnabled is reported.
    missingId: {
      id = R.id.buttonMore;
      MaterialButton buttonMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonMore == null) {
        break missingId;
      }

      id = R.id.icon;
      // A view with this ID but of an unrelated class is not reported as missing: the implicit
      // cast on assignment throws a ClassCastException instead.
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      MaterialSwitch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.textOrder;
      TextView textOrder = ViewBindings.findChildViewById(rootView, id);
      if (textOrder == null) {
        break missingId;
      }

      id = R.id.textSubtitle;
      TextView textSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textSubtitle == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // Reached only after all six lookups returned non-null views.
      return new ItemRulePageRowBinding((MaterialCardView) rootView, buttonMore, icon, switchEnabled,
          textOrder, textSubtitle, textTitle);
    }
    // Reached only through a break, with id still holding the failed lookup. The resource name
    // makes the message readable, for example ending in id/icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
