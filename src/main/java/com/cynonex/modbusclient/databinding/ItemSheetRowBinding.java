/*
 * Binds one item_sheet_row card: a MaterialCardView root holding an icon, title and subtitle
 * texts, and edit and delete buttons. The two inflate overloads inflate the layout, attach it only
 * on request, and pass the root to bind. bind resolves the five children in order and throws a
 * NullPointerException naming the first one absent. Each instance keeps final references to a
 * single card's views.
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
import com.cynonex.modbusclient.R;

public final class ItemSheetRowBinding implements ViewBinding {
  /**
   * The card root returned by getRoot. bind casts the supplied view to this class, so another root
   * type fails with a ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonEdit;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView textSubtitle;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so callers must go through bind, which guarantees no argument is null.
   */
  private ItemSheetRowBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonEdit,
      @NonNull ImageView icon, @NonNull TextView textSubtitle, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.buttonEdit = buttonEdit;
    this.icon = icon;
    this.textSubtitle = textSubtitle;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSheetRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means no container layout parameters are applied, and the caller must
    // attach the card itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSheetRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the inflater returns the card rather than the parent, which is what bind
    // needs. The parent only shapes layout parameters.
    View root = inflater.inflate(R.layout.item_sheet_row, parent, false);
    if (attachToParent) {
      // Calling this with attachToParent true and a null parent fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSheetRowBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its ID.
    int id;
    // The checks run buttonDelete, buttonEdit, icon, textSubtitle, textTitle. Removing both
    // buttons from the layout produces a message naming buttonDelete only.
    missingId: {
      id = R.id.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonEdit;
      MaterialButton buttonEdit = ViewBindings.findChildViewById(rootView, id);
      if (buttonEdit == null) {
        break missingId;
      }

      id = R.id.icon;
      // An ID that exists on a view of the wrong class fails at this assignment's implicit cast,
      // not through the missing-ID path.
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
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

      // All five children were found. The only unchecked assumption left is that the root is a
      // MaterialCardView.
      return new ItemSheetRowBinding((MaterialCardView) rootView, buttonDelete, buttonEdit, icon,
          textSubtitle, textTitle);
    }
    // id holds the lookup that failed, and getResourceName renders it by name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
