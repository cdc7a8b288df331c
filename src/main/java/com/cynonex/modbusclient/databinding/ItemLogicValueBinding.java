/*
 * Wraps the item_logic_value layout: a LinearLayout holding a tag button and a text field with its
 * input layout. It can be inflated on its own through the inflate overloads or bound to an
 * existing subtree through bind. ItemLogicInputBinding binds its operand child this way, so a
 * failure here surfaces while that outer binding is being built. bind checks the three children in
 * a fixed order and throws on the first one that is missing.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class ItemLogicValueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonTag;

  /**
   * The editable field itself. layoutValue is its separate TextInputLayout container, and each is
   * looked up under its own ID.
   */
  @NonNull
  public final TextInputEditText inputValue;

  @NonNull
  public final TextInputLayout layoutValue;

  private ItemLogicValueBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonTag,
      @NonNull TextInputEditText inputValue, @NonNull TextInputLayout layoutValue) {
    this.rootView = rootView;
    this.buttonTag = buttonTag;
    this.inputValue = inputValue;
    this.layoutValue = layoutValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogicValueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogicValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive layout parameters. Attachment, if requested, is the
    // explicit step below, so bind receives this layout's root.
    View root = inflater.inflate(R.layout.item_logic_value, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogicValueBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its ID.
    int id;
    // The order is buttonTag, inputValue, layoutValue. If both value views are missing, the
    // message names inputValue, and id holds that ID when the block is left.
    missingId: {
      id = R.id.buttonTag;
      MaterialButton buttonTag = ViewBindings.findChildViewById(rootView, id);
      if (buttonTag == null) {
        break missingId;
      }

      id = R.id.inputValue;
      TextInputEditText inputValue = ViewBindings.findChildViewById(rootView, id);
      if (inputValue == null) {
        break missingId;
      }

      id = R.id.layoutValue;
      TextInputLayout layoutValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutValue == null) {
        break missingId;
      }

      // Every child was found. The cast covers only the root, which must be a LinearLayout or a
      // ClassCastException follows.
      return new ItemLogicValueBinding((LinearLayout) rootView, buttonTag, inputValue, layoutValue);
    }
    // A missing view is turned into its resource name, so the message shows, for example,
    // id/layoutValue instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
