/*
 * Binds the item_logic_manual layout, a LinearLayout root holding a button and an error text, to
 * typed references. Both inflate overloads inflate the layout and then delegate to bind. bind
 * looks up the two children in order and throws a NullPointerException naming the first ID it
 * cannot find.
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

import com.google.android.material.button.MaterialButton;
import com.cynonex.modbusclient.R;

public final class ItemLogicManualBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonManual;

  @NonNull
  public final TextView textManualError;

  private ItemLogicManualBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonManual, @NonNull TextView textManualError) {
    this.rootView = rootView;
    this.buttonManual = buttonManual;
    this.textManualError = textManualError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogicManualBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no container layout parameters are applied to the root, and the caller adds
    // the view wherever it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogicManualBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. Adding to it happens next, so the returned
    // binding always wraps the layout root and not the parent.
    View root = inflater.inflate(R.layout.item_logic_manual, parent, false);
    // A true attachToParent with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogicManualBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its ID.
    int id;
    // buttonManual is checked before textManualError, so if both are missing the message names
    // buttonManual.
    missingId: {
      id = R.id.buttonManual;
      MaterialButton buttonManual = ViewBindings.findChildViewById(rootView, id);
      if (buttonManual == null) {
        break missingId;
      }

      id = R.id.textManualError;
      TextView textManualError = ViewBindings.findChildViewById(rootView, id);
      if (textManualError == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. Any other root type fails here with a
      // ClassCastException.
      return new ItemLogicManualBinding((LinearLayout) rootView, buttonManual, textManualError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
