/*
 * Holds final, typed references to the child views of one item_logic_input card, so callers can
 * reach them without repeated ID lookups. An instance is built either by inflating the layout
 * through one of the two inflate overloads, which both end in bind, or by calling bind on a view
 * tree that is already inflated. bind resolves every required child exactly once and binds the
 * operand subtree as its own ItemLogicValueBinding. It throws a NullPointerException naming the
 * first ID it cannot find, so a returned binding never holds a null field.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class ItemLogicInputBinding implements ViewBinding {
  /**
   * The card at the top of the layout. bind casts the supplied root to this type, so binding a
   * root of another class fails with a ClassCastException rather than a missing-ID message.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonSource;

  @NonNull
  public final LinearLayout groupCompare;

  @NonNull
  public final LinearLayout groupRange;

  @NonNull
  public final TextInputEditText inputHigh;

  @NonNull
  public final TextInputEditText inputLow;

  @NonNull
  public final MaterialAutoCompleteTextView inputOp;

  @NonNull
  public final TextInputLayout layoutHigh;

  @NonNull
  public final TextInputLayout layoutLow;

  /**
   * A nested binding rather than a plain view: the operand child is bound as an item_logic_value
   * subtree, so its tag button and value field are reached through this field.
   */
  @NonNull
  public final ItemLogicValueBinding operand;

  @NonNull
  public final MaterialSwitch switchInvert;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textLabel;

  /**
   * Private so that instances come only from bind, which has already checked every argument before
   * construction.
   */
  private ItemLogicInputBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonSource,
      @NonNull LinearLayout groupCompare, @NonNull LinearLayout groupRange,
      @NonNull TextInputEditText inputHigh, @NonNull TextInputEditText inputLow,
      @NonNull MaterialAutoCompleteTextView inputOp, @NonNull TextInputLayout layoutHigh,
      @NonNull TextInputLayout layoutLow, @NonNull ItemLogicValueBinding operand,
      @NonNull MaterialSwitch switchInvert, @NonNull TextView textError,
      @NonNull TextView textLabel) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.buttonSource = buttonSource;
    this.groupCompare = groupCompare;
    this.groupRange = groupRange;
    this.inputHigh = inputHigh;
    this.inputLow = inputLow;
    this.inputOp = inputOp;
    this.layoutHigh = layoutHigh;
    this.layoutLow = layoutLow;
    this.operand = operand;
    this.switchInvert = switchInvert;
    this.textError = textError;
    this.textLabel = textLabel;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so no container layout parameters are applied to
   * the root and the caller must add it to a parent itself.
   */
  @NonNull
  public static ItemLogicInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogicInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters suited to parent without
    // adding the view yet. Attachment is done explicitly below, so bind always receives the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.item_logic_input, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogicInputBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its ID.
    int id;
    // id is assigned before each lookup so that, after a break, it still holds the ID that failed.
    // The checks run in a fixed order, so only the first absent view is reported even when several
    // are missing.
    missingId: {
      id = R.id.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonSource;
      MaterialButton buttonSource = ViewBindings.findChildViewById(rootView, id);
      if (buttonSource == null) {
        break missingId;
      }

      id = R.id.groupCompare;
      LinearLayout groupCompare = ViewBindings.findChildViewById(rootView, id);
      if (groupCompare == null) {
        break missingId;
      }

      id = R.id.groupRange;
      LinearLayout groupRange = ViewBindings.findChildViewById(rootView, id);
      if (groupRange == null) {
        break missingId;
      }

      id = R.id.inputHigh;
      TextInputEditText inputHigh = ViewBindings.findChildViewById(rootView, id);
      if (inputHigh == null) {
        break missingId;
      }

      id = R.id.inputLow;
      TextInputEditText inputLow = ViewBindings.findChildViewById(rootView, id);
      if (inputLow == null) {
        break missingId;
      }

      id = R.id.inputOp;
      MaterialAutoCompleteTextView inputOp = ViewBindings.findChildViewById(rootView, id);
      if (inputOp == null) {
        break missingId;
      }

      id = R.id.layoutHigh;
      TextInputLayout layoutHigh = ViewBindings.findChildViewById(rootView, id);
      if (layoutHigh == null) {
        break missingId;
      }

      id = R.id.layoutLow;
      TextInputLayout layoutLow = ViewBindings.findChildViewById(rootView, id);
      if (layoutLow == null) {
        break missingId;
      }

      // Found as a plain View first so the null check can report this ID. Only after that is the
      // subtree handed to ItemLogicValueBinding.bind.
      id = R.id.operand;
      View operand = ViewBindings.findChildViewById(rootView, id);
      if (operand == null) {
        break missingId;
      }
      // The nested bind runs its own checks. If inputValue is missing inside the operand, that
      // call throws a message naming inputValue before switchInvert, textError or textLabel are
      // ever looked up.
      ItemLogicValueBinding binding_operand = ItemLogicValueBinding.bind(operand);

      id = R.id.switchInvert;
      MaterialSwitch switchInvert = ViewBindings.findChildViewById(rootView, id);
      if (switchInvert == null) {
        break missingId;
      }

      id = R.id.textError;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      id = R.id.textLabel;
      TextView textLabel = ViewBindings.findChildViewById(rootView, id);
      if (textLabel == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The cast applies to the root itself,
      // which none of the ID lookups checked.
      return new ItemLogicInputBinding((MaterialCardView) rootView, buttonDelete, buttonSource,
          groupCompare, groupRange, inputHigh, inputLow, inputOp, layoutHigh, layoutLow,
          binding_operand, switchInvert, textError, textLabel);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its qualified
    // resource name, so a missing textLabel yields a message ending in id/textLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
