/*
 * Holds typed, non-null references to the required child views of the dialog_write_action layout,
 * whose root is a ScrollView: Material text fields with their TextInputLayout containers, dropdown
 * fields, a switch, a button and a TextView. Both inflate overloads create the view tree and pass
 * it to bind, which also accepts a view inflated elsewhere. bind resolves every child by id and
 * only then calls the private constructor. Once built, nothing in the object changes: all fields
 * are final and callers read them directly.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

/**
 * Since the constructor is private and only bind calls it, every instance has all fifteen view
 * fields resolved.
 */
public final class DialogWriteActionBinding implements ViewBinding {
  /**
   * Typed as ScrollView so getRoot can narrow the View return type of the ViewBinding interface
   * without a cast at call sites.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonPick;

  @NonNull
  public final TextInputEditText inputAddress;

  @NonNull
  public final TextInputEditText inputBitIndex;

  @NonNull
  public final MaterialAutoCompleteTextView inputDataType;

  @NonNull
  public final MaterialAutoCompleteTextView inputServer;

  @NonNull
  public final TextInputEditText inputSlaveId;

  @NonNull
  public final MaterialAutoCompleteTextView inputTrigger;

  @NonNull
  public final TextInputEditText inputValue;

  @NonNull
  public final TextInputLayout layoutAddress;

  @NonNull
  public final TextInputLayout layoutBitIndex;

  @NonNull
  public final TextInputLayout layoutSlaveId;

  @NonNull
  public final TextInputLayout layoutTrigger;

  @NonNull
  public final TextInputLayout layoutValue;

  @NonNull
  public final MaterialSwitch switchEnabled;

  @NonNull
  public final TextView textHint;

  private DialogWriteActionBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonPick, @NonNull TextInputEditText inputAddress,
      @NonNull TextInputEditText inputBitIndex,
      @NonNull MaterialAutoCompleteTextView inputDataType,
      @NonNull MaterialAutoCompleteTextView inputServer,
      @NonNull TextInputEditText inputSlaveId,
      @NonNull MaterialAutoCompleteTextView inputTrigger, @NonNull TextInputEditText inputValue,
      @NonNull TextInputLayout layoutAddress, @NonNull TextInputLayout layoutBitIndex,
      @NonNull TextInputLayout layoutSlaveId, @NonNull TextInputLayout layoutTrigger,
      @NonNull TextInputLayout layoutValue, @NonNull MaterialSwitch switchEnabled,
      @NonNull TextView textHint) {
    this.rootView = rootView;
    this.buttonPick = buttonPick;
    this.inputAddress = inputAddress;
    this.inputBitIndex = inputBitIndex;
    this.inputDataType = inputDataType;
    this.inputServer = inputServer;
    this.inputSlaveId = inputSlaveId;
    this.inputTrigger = inputTrigger;
    this.inputValue = inputValue;
    this.layoutAddress = layoutAddress;
    this.layoutBitIndex = layoutBitIndex;
    this.layoutSlaveId = layoutSlaveId;
    this.layoutTrigger = layoutTrigger;
    this.layoutValue = layoutValue;
    this.switchEnabled = switchEnabled;
    this.textHint = textHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and attachToParent false, so the returned root belongs to no view group
   * and the caller decides where it goes.
   */
  @NonNull
  public static DialogWriteActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWriteActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false is fixed here: parent only supplies layout params for the root, and any
    // attaching happens in the explicit addView below.
    View root = inflater.inflate(R.layout.dialog_write_action, parent, false);
    // If attachToParent is true, parent must not be null, or addView throws NullPointerException
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast by throwing instead of returning null, so a layout that lacks any of these ids is
   * reported here rather than at the first use of a field.
   */
  @NonNull
  public static DialogWriteActionBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // Every break leaves this labeled block and skips the constructor call, landing on the error
    // code after it with id naming the lookup that failed.
    missingId: {
      // Lookups run in this fixed order, so when several views are absent only the earliest one
      // here is named; buttonPick is checked first.
      id = R.id.buttonPick;
      MaterialButton buttonPick = ViewBindings.findChildViewById(rootView, id);
      if (buttonPick == null) {
        break missingId;
      }

      id = R.id.inputAddress;
      TextInputEditText inputAddress = ViewBindings.findChildViewById(rootView, id);
      if (inputAddress == null) {
        break missingId;
      }

      id = R.id.inputBitIndex;
      TextInputEditText inputBitIndex = ViewBindings.findChildViewById(rootView, id);
      if (inputBitIndex == null) {
        break missingId;
      }

      id = R.id.inputDataType;
      MaterialAutoCompleteTextView inputDataType = ViewBindings.findChildViewById(rootView, id);
      if (inputDataType == null) {
        break missingId;
      }

      id = R.id.inputServer;
      MaterialAutoCompleteTextView inputServer = ViewBindings.findChildViewById(rootView, id);
      if (inputServer == null) {
        break missingId;
      }

      id = R.id.inputSlaveId;
      TextInputEditText inputSlaveId = ViewBindings.findChildViewById(rootView, id);
      if (inputSlaveId == null) {
        break missingId;
      }

      id = R.id.inputTrigger;
      MaterialAutoCompleteTextView inputTrigger = ViewBindings.findChildViewById(rootView, id);
      if (inputTrigger == null) {
        break missingId;
      }

      id = R.id.inputValue;
      TextInputEditText inputValue = ViewBindings.findChildViewById(rootView, id);
      if (inputValue == null) {
        break missingId;
      }

      id = R.id.layoutAddress;
      TextInputLayout layoutAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutAddress == null) {
        break missingId;
      }

      id = R.id.layoutBitIndex;
      TextInputLayout layoutBitIndex = ViewBindings.findChildViewById(rootView, id);
      if (layoutBitIndex == null) {
        break missingId;
      }

      id = R.id.layoutSlaveId;
      TextInputLayout layoutSlaveId = ViewBindings.findChildViewById(rootView, id);
      if (layoutSlaveId == null) {
        break missingId;
      }

      id = R.id.layoutTrigger;
      TextInputLayout layoutTrigger = ViewBindings.findChildViewById(rootView, id);
      if (layoutTrigger == null) {
        break missingId;
      }

      id = R.id.layoutValue;
      TextInputLayout layoutValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutValue == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      MaterialSwitch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.textHint;
      TextView textHint = ViewBindings.findChildViewById(rootView, id);
      if (textHint == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed; the cast throws ClassCastException if
      // rootView is not a ScrollView.
      return new DialogWriteActionBinding((ScrollView) rootView, buttonPick, inputAddress,
          inputBitIndex, inputDataType, inputServer, inputSlaveId, inputTrigger, inputValue,
          layoutAddress, layoutBitIndex, layoutSlaveId, layoutTrigger, layoutValue, switchEnabled,
          textHint);
    }
    // getResourceName gives the id in package:type/entry form; for example, if every lookup
    // through inputValue succeeds but layoutAddress is absent, id still holds the layoutAddress id
    // and the message ends with :id/layoutAddress.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned; the exception reaches the caller of bind or either inflate
    // method.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
