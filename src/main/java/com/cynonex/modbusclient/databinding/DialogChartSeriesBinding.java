/*
 * Gives typed access to the nineteen required views of the dialog_chart_series layout, which has a
 * ScrollView as its root. Control flows from inflate, which builds the view tree, into bind, which
 * resolves each id in a fixed order. bind then either passes all nineteen views to the private
 * constructor or throws at the first id it cannot find. Seven of the text inputs have a matching
 * TextInputLayout field. The three auto-complete inputs and the two buttons stand alone.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogChartSeriesBinding implements ViewBinding {
  /**
   * Top-level view; getRoot returns it with the ScrollView type that bind cast it to.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonColor;

  @NonNull
  public final MaterialButton buttonPick;

  @NonNull
  public final TextInputEditText inputAddress;

  @NonNull
  public final TextInputEditText inputBitIndex;

  /**
   * One of three auto-complete inputs, along with inputFunction and inputServer, that have no
   * matching TextInputLayout field in this binding.
   */
  @NonNull
  public final MaterialAutoCompleteTextView inputDataType;

  @NonNull
  public final TextInputEditText inputDecimals;

  @NonNull
  public final MaterialAutoCompleteTextView inputFunction;

  @NonNull
  public final TextInputEditText inputLabel;

  @NonNull
  public final TextInputEditText inputOffset;

  @NonNull
  public final TextInputEditText inputScale;

  @NonNull
  public final MaterialAutoCompleteTextView inputServer;

  @NonNull
  public final TextInputEditText inputSlaveId;

  /**
   * First of seven TextInputLayout fields. Each matches the TextInputEditText of the same suffix:
   * Address, BitIndex, Decimals, Label, Offset, Scale and SlaveId.
   */
  @NonNull
  public final TextInputLayout layoutAddress;

  @NonNull
  public final TextInputLayout layoutBitIndex;

  @NonNull
  public final TextInputLayout layoutDecimals;

  @NonNull
  public final TextInputLayout layoutLabel;

  @NonNull
  public final TextInputLayout layoutOffset;

  @NonNull
  public final TextInputLayout layoutScale;

  @NonNull
  public final TextInputLayout layoutSlaveId;

  /**
   * Private, so bind is the only source of instances, and every argument has been checked for null
   * before it arrives here.
   */
  private DialogChartSeriesBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonColor, @NonNull MaterialButton buttonPick,
      @NonNull TextInputEditText inputAddress, @NonNull TextInputEditText inputBitIndex,
      @NonNull MaterialAutoCompleteTextView inputDataType, @NonNull TextInputEditText inputDecimals,
      @NonNull MaterialAutoCompleteTextView inputFunction, @NonNull TextInputEditText inputLabel,
      @NonNull TextInputEditText inputOffset, @NonNull TextInputEditText inputScale,
      @NonNull MaterialAutoCompleteTextView inputServer, @NonNull TextInputEditText inputSlaveId,
      @NonNull TextInputLayout layoutAddress, @NonNull TextInputLayout layoutBitIndex,
      @NonNull TextInputLayout layoutDecimals, @NonNull TextInputLayout layoutLabel,
      @NonNull TextInputLayout layoutOffset, @NonNull TextInputLayout layoutScale,
      @NonNull TextInputLayout layoutSlaveId) {
    this.rootView = rootView;
    this.buttonColor = buttonColor;
    this.buttonPick = buttonPick;
    this.inputAddress = inputAddress;
    this.inputBitIndex = inputBitIndex;
    this.inputDataType = inputDataType;
    this.inputDecimals = inputDecimals;
    this.inputFunction = inputFunction;
    this.inputLabel = inputLabel;
    this.inputOffset = inputOffset;
    this.inputScale = inputScale;
    this.inputServer = inputServer;
    this.inputSlaveId = inputSlaveId;
    this.layoutAddress = layoutAddress;
    this.layoutBitIndex = layoutBitIndex;
    this.layoutDecimals = layoutDecimals;
    this.layoutLabel = layoutLabel;
    this.layoutOffset = layoutOffset;
    this.layoutScale = layoutScale;
    this.layoutSlaveId = layoutSlaveId;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChartSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays detached and receives no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChartSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. The parent is used only to build matching layout
    // params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.dialog_chart_series, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the finished tree, whether or not it was attached, so the lookups behave the
    // same in both cases.
    return bind(root);
  }

  @NonNull
  public static DialogChartSeriesBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so after a break it still holds the id of the view that was not
    // found.
    int id;
    // Nineteen lookups run in sequence inside this labeled block. Any null result breaks out to
    // the exception, and only full success reaches the return.
    missingId: {
      id = R.id.buttonColor;
      // findChildViewById searches beneath rootView. Its result is assigned to the declared view
      // type, so a layout element of a different type fails here with a ClassCastException instead
      // of returning null.
      MaterialButton buttonColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor == null) {
        break missingId;
      }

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

      id = R.id.inputDecimals;
      TextInputEditText inputDecimals = ViewBindings.findChildViewById(rootView, id);
      if (inputDecimals == null) {
        break missingId;
      }

      id = R.id.inputFunction;
      MaterialAutoCompleteTextView inputFunction = ViewBindings.findChildViewById(rootView, id);
      if (inputFunction == null) {
        break missingId;
      }

      id = R.id.inputLabel;
      TextInputEditText inputLabel = ViewBindings.findChildViewById(rootView, id);
      if (inputLabel == null) {
        break missingId;
      }

      id = R.id.inputOffset;
      TextInputEditText inputOffset = ViewBindings.findChildViewById(rootView, id);
      if (inputOffset == null) {
        break missingId;
      }

      id = R.id.inputScale;
      TextInputEditText inputScale = ViewBindings.findChildViewById(rootView, id);
      if (inputScale == null) {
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

      // The layout lookups follow all twelve button and input lookups, so a missing input is
      // reported even when some layouts are also missing.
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

      id = R.id.layoutDecimals;
      TextInputLayout layoutDecimals = ViewBindings.findChildViewById(rootView, id);
      if (layoutDecimals == null) {
        break missingId;
      }

      id = R.id.layoutLabel;
      TextInputLayout layoutLabel = ViewBindings.findChildViewById(rootView, id);
      if (layoutLabel == null) {
        break missingId;
      }

      id = R.id.layoutOffset;
      TextInputLayout layoutOffset = ViewBindings.findChildViewById(rootView, id);
      if (layoutOffset == null) {
        break missingId;
      }

      id = R.id.layoutScale;
      TextInputLayout layoutScale = ViewBindings.findChildViewById(rootView, id);
      if (layoutScale == null) {
        break missingId;
      }

      id = R.id.layoutSlaveId;
      TextInputLayout layoutSlaveId = ViewBindings.findChildViewById(rootView, id);
      if (layoutSlaveId == null) {
        break missingId;
      }

      // The cast requires the layout's outermost element to be a ScrollView; any other root type
      // throws a ClassCastException here.
      return new DialogChartSeriesBinding((ScrollView) rootView, buttonColor, buttonPick,
          inputAddress, inputBitIndex, inputDataType, inputDecimals, inputFunction, inputLabel,
          inputOffset, inputScale, inputServer, inputSlaveId, layoutAddress, layoutBitIndex,
          layoutDecimals, layoutLabel, layoutOffset, layoutScale, layoutSlaveId);
    }
    // Example: if every view up to inputScale is found but inputServer is not, id equals
    // R.id.inputServer. The message then ends with that id's full resource name, and the eight
    // later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
