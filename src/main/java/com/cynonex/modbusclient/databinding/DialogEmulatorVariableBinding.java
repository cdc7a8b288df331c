/*
 * Gives typed access to the views of the dialog_emulator_variable layout, whose root is a
 * ScrollView holding a name, address, unit id, data type, value, bounds, motion and period fields
 * plus a hint text. The inflate overloads inflate that layout and pass the root to bind. bind
 * looks up twenty-two children one after another and builds the binding only when all of them
 * exist; the first absent child aborts with an exception naming its resource. Apart from the view
 * references, nothing is stored, so callers read and write field contents directly through these
 * views.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogEmulatorVariableBinding implements ViewBinding {
  /**
   * Returned by getRoot; the ScrollView type comes from the unchecked cast in bind, so the
   * layout's root must stay a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and non-null once built, because the constructor runs only after
   * bind found each view.
   */
  @NonNull
  public final LinearLayout groupBounds;

  @NonNull
  public final TextInputEditText inputAddress;

  @NonNull
  public final TextInputEditText inputBitIndex;

  /**
   * Declared as MaterialAutoCompleteTextView rather than TextInputEditText, so callers get the
   * drop-down API without casting; the layout must use the same widget class under this id or bind
   * fails on assignment.
   */
  @NonNull
  public final MaterialAutoCompleteTextView inputDataType;

  @NonNull
  public final TextInputEditText inputMax;

  @NonNull
  public final TextInputEditText inputMin;

  /**
   * Typed like inputDataType, and likewise has no TextInputLayout field of its own among the bound
   * views.
   */
  @NonNull
  public final MaterialAutoCompleteTextView inputMotion;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputPeriod;

  @NonNull
  public final TextInputEditText inputTextLength;

  @NonNull
  public final TextInputEditText inputUnitId;

  @NonNull
  public final TextInputEditText inputValue;

  /**
   * Each of the nine TextInputEditText fields has a TextInputLayout field with the same suffix, so
   * an input and its surrounding layout can be handled as a pair.
   */
  @NonNull
  public final TextInputLayout layoutAddress;

  @NonNull
  public final TextInputLayout layoutBitIndex;

  @NonNull
  public final TextInputLayout layoutMax;

  @NonNull
  public final TextInputLayout layoutMin;

  @NonNull
  public final TextInputLayout layoutName;

  @NonNull
  public final TextInputLayout layoutPeriod;

  @NonNull
  public final TextInputLayout layoutTextLength;

  @NonNull
  public final TextInputLayout layoutUnitId;

  @NonNull
  public final TextInputLayout layoutValue;

  @NonNull
  public final TextView textHint;

  /**
   * Private so the only way to obtain an instance is bind, which supplies all twenty-two views
   * already checked for null.
   */
  private DialogEmulatorVariableBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout groupBounds, @NonNull TextInputEditText inputAddress,
      @NonNull TextInputEditText inputBitIndex,
      @NonNull MaterialAutoCompleteTextView inputDataType, @NonNull TextInputEditText inputMax,
      @NonNull TextInputEditText inputMin, @NonNull MaterialAutoCompleteTextView inputMotion,
      @NonNull TextInputEditText inputName, @NonNull TextInputEditText inputPeriod,
      @NonNull TextInputEditText inputTextLength, @NonNull TextInputEditText inputUnitId,
      @NonNull TextInputEditText inputValue, @NonNull TextInputLayout layoutAddress,
      @NonNull TextInputLayout layoutBitIndex, @NonNull TextInputLayout layoutMax,
      @NonNull TextInputLayout layoutMin, @NonNull TextInputLayout layoutName,
      @NonNull TextInputLayout layoutPeriod, @NonNull TextInputLayout layoutTextLength,
      @NonNull TextInputLayout layoutUnitId, @NonNull TextInputLayout layoutValue,
      @NonNull TextView textHint) {
    this.rootView = rootView;
    this.groupBounds = groupBounds;
    this.inputAddress = inputAddress;
    this.inputBitIndex = inputBitIndex;
    this.inputDataType = inputDataType;
    this.inputMax = inputMax;
    this.inputMin = inputMin;
    this.inputMotion = inputMotion;
    this.inputName = inputName;
    this.inputPeriod = inputPeriod;
    this.inputTextLength = inputTextLength;
    this.inputUnitId = inputUnitId;
    this.inputValue = inputValue;
    this.layoutAddress = layoutAddress;
    this.layoutBitIndex = layoutBitIndex;
    this.layoutMax = layoutMax;
    this.layoutMin = layoutMin;
    this.layoutName = layoutName;
    this.layoutPeriod = layoutPeriod;
    this.layoutTextLength = layoutTextLength;
    this.layoutUnitId = layoutUnitId;
    this.layoutValue = layoutValue;
    this.textHint = textHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmulatorVariableBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, leaving the caller to put getRoot() into a
    // window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEmulatorVariableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here so the returned view is the layout's own root; if the
    // inflater attached it, the returned view would be the parent and bind would look for these
    // ids in it.
    View root = inflater.inflate(R.layout.dialog_emulator_variable, parent, false);
    // Attaching by hand after inflation keeps the returned root correct; a null parent with true
    // fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEmulatorVariableBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by resource name.
    int id;
    // Labelled block used as a single exit: any break falls through to the error path below while
    // id still holds the failed lookup.
    missingId: {
      id = R.id.groupBounds;
      // findChildViewById returns null when no descendant of the root carries this id, which is
      // the only case that triggers the break.
      LinearLayout groupBounds = ViewBindings.findChildViewById(rootView, id);
      if (groupBounds == null) {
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

      id = R.id.inputMax;
      TextInputEditText inputMax = ViewBindings.findChildViewById(rootView, id);
      if (inputMax == null) {
        break missingId;
      }

      id = R.id.inputMin;
      TextInputEditText inputMin = ViewBindings.findChildViewById(rootView, id);
      if (inputMin == null) {
        break missingId;
      }

      id = R.id.inputMotion;
      MaterialAutoCompleteTextView inputMotion = ViewBindings.findChildViewById(rootView, id);
      if (inputMotion == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.inputPeriod;
      TextInputEditText inputPeriod = ViewBindings.findChildViewById(rootView, id);
      if (inputPeriod == null) {
        break missingId;
      }

      id = R.id.inputTextLength;
      TextInputEditText inputTextLength = ViewBindings.findChildViewById(rootView, id);
      if (inputTextLength == null) {
        break missingId;
      }

      id = R.id.inputUnitId;
      TextInputEditText inputUnitId = ViewBindings.findChildViewById(rootView, id);
      if (inputUnitId == null) {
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

      id = R.id.layoutMax;
      TextInputLayout layoutMax = ViewBindings.findChildViewById(rootView, id);
      if (layoutMax == null) {
        break missingId;
      }

      id = R.id.layoutMin;
      TextInputLayout layoutMin = ViewBindings.findChildViewById(rootView, id);
      if (layoutMin == null) {
        break missingId;
      }

      id = R.id.layoutName;
      TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
        break missingId;
      }

      id = R.id.layoutPeriod;
      TextInputLayout layoutPeriod = ViewBindings.findChildViewById(rootView, id);
      if (layoutPeriod == null) {
        break missingId;
      }

      id = R.id.layoutTextLength;
      TextInputLayout layoutTextLength = ViewBindings.findChildViewById(rootView, id);
      if (layoutTextLength == null) {
        break missingId;
      }

      id = R.id.layoutUnitId;
      TextInputLayout layoutUnitId = ViewBindings.findChildViewById(rootView, id);
      if (layoutUnitId == null) {
        break missingId;
      }

      id = R.id.layoutValue;
      TextInputLayout layoutValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutValue == null) {
        break missingId;
      }

      // Last lookup; reaching past this check means all twenty-two views were found and the
      // binding can be built.
      id = R.id.textHint;
      TextView textHint = ViewBindings.findChildViewById(rootView, id);
      if (textHint == null) {
        break missingId;
      }

      // The cast is unchecked, so a root of any class other than ScrollView throws
      // ClassCastException here even though every child was found.
      return new DialogEmulatorVariableBinding((ScrollView) rootView, groupBounds, inputAddress,
          inputBitIndex, inputDataType, inputMax, inputMin, inputMotion, inputName, inputPeriod,
          inputTextLength, inputUnitId, inputValue, layoutAddress, layoutBitIndex, layoutMax,
          layoutMin, layoutName, layoutPeriod, layoutTextLength, layoutUnitId, layoutValue,
          textHint);
    }
    // Reached only after a break; for instance, a missing inputPeriod leaves id equal to
    // R.id.inputPeriod, and getResourceName turns it into the readable name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the failure as a NullPointerException because a required non-null field could not be
    // filled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
