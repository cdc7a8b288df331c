/*
 * Binds the views of the dialog_alarm layout to typed fields, so callers reach each widget without
 * repeated lookups. Callers start with one of the inflate methods, or with bind on an existing
 * view tree. inflate turns the layout resource into views and hands the root to bind. bind looks
 * up every required child by ID and passes them to the private constructor. If the layout lacks
 * any listed ID, bind throws rather than returning a partial binding, so a finished instance is
 * only ever read through its fields.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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
 * Holds one final reference for each ID-bearing view it covers. Instances come only from bind, so
 * every field is set and non-null once construction finishes.
 */
public final class DialogAlarmBinding implements ViewBinding {
  /**
   * Top of the inflated tree. It is kept private and exposed through getRoot, typed as the
   * ScrollView that the cast in bind enforces.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The views from here down are public so dialog code can read and change them directly. Each one
   * is the child that bind found under the R.id of the same name.
   */
  @NonNull
  public final MaterialButton buttonAction;

  @NonNull
  public final MaterialButton buttonNotify;

  @NonNull
  public final MaterialButton buttonPick;

  @NonNull
  public final MaterialButton buttonSms;

  @NonNull
  public final MaterialButton buttonSound;

  /**
   * groupComms, groupNumeric and rowScaling are typed as plain LinearLayout containers. Callers
   * get only container methods on them, such as visibility, not the widgets inside.
   */
  @NonNull
  public final LinearLayout groupComms;

  @NonNull
  public final LinearLayout groupNumeric;

  @NonNull
  public final TextInputEditText inputAddress;

  @NonNull
  public final TextInputEditText inputBitIndex;

  /**
   * The MaterialAutoCompleteTextView fields (inputBitTrigger, inputDataType, inputFunction,
   * inputServer, inputWatch) accept an adapter of suggestions, unlike the TextInputEditText
   * fields.
   */
  @NonNull
  public final MaterialAutoCompleteTextView inputBitTrigger;

  @NonNull
  public final MaterialAutoCompleteTextView inputDataType;

  @NonNull
  public final TextInputEditText inputDecimals;

  @NonNull
  public final MaterialAutoCompleteTextView inputFunction;

  @NonNull
  public final TextInputEditText inputGrace;

  @NonNull
  public final TextInputEditText inputHigh;

  @NonNull
  public final TextInputEditText inputLow;

  @NonNull
  public final TextInputEditText inputMessage;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputOffset;

  @NonNull
  public final TextInputEditText inputScale;

  @NonNull
  public final MaterialAutoCompleteTextView inputServer;

  @NonNull
  public final TextInputEditText inputSlaveId;

  @NonNull
  public final TextInputEditText inputTag;

  @NonNull
  public final MaterialAutoCompleteTextView inputWatch;

  /**
   * TextInputLayout is the Material container that shows hint and error text. These references are
   * separate objects from the input fields, so errors are set here while text is read from the
   * inputs.
   */
  @NonNull
  public final TextInputLayout layoutAddress;

  @NonNull
  public final TextInputLayout layoutBitIndex;

  @NonNull
  public final TextInputLayout layoutBitTrigger;

  @NonNull
  public final TextInputLayout layoutDecimals;

  @NonNull
  public final TextInputLayout layoutGrace;

  @NonNull
  public final TextInputLayout layoutHigh;

  @NonNull
  public final TextInputLayout layoutLow;

  @NonNull
  public final TextInputLayout layoutMessage;

  @NonNull
  public final TextInputLayout layoutName;

  @NonNull
  public final TextInputLayout layoutOffset;

  @NonNull
  public final TextInputLayout layoutScale;

  @NonNull
  public final TextInputLayout layoutSlaveId;

  @NonNull
  public final TextInputLayout layoutTag;

  @NonNull
  public final LinearLayout rowScaling;

  /**
   * The three MaterialSwitch fields expose a checked state that callers read with isChecked.
   */
  @NonNull
  public final MaterialSwitch switchEnabled;

  @NonNull
  public final MaterialSwitch switchUseHigh;

  @NonNull
  public final MaterialSwitch switchUseLow;

  /**
   * Only stores the views that bind has already resolved and checks nothing itself. The non-null
   * guarantee rests on bind being its only caller, which the private modifier confines to this
   * class.
   */
  private DialogAlarmBinding(@NonNull ScrollView rootView, @NonNull MaterialButton buttonAction,
      @NonNull MaterialButton buttonNotify, @NonNull MaterialButton buttonPick,
      @NonNull MaterialButton buttonSms, @NonNull MaterialButton buttonSound,
      @NonNull LinearLayout groupComms, @NonNull LinearLayout groupNumeric,
      @NonNull TextInputEditText inputAddress, @NonNull TextInputEditText inputBitIndex,
      @NonNull MaterialAutoCompleteTextView inputBitTrigger,
      @NonNull MaterialAutoCompleteTextView inputDataType,
      @NonNull TextInputEditText inputDecimals,
      @NonNull MaterialAutoCompleteTextView inputFunction, @NonNull TextInputEditText inputGrace,
      @NonNull TextInputEditText inputHigh, @NonNull TextInputEditText inputLow,
      @NonNull TextInputEditText inputMessage, @NonNull TextInputEditText inputName,
      @NonNull TextInputEditText inputOffset, @NonNull TextInputEditText inputScale,
      @NonNull MaterialAutoCompleteTextView inputServer,
      @NonNull TextInputEditText inputSlaveId, @NonNull TextInputEditText inputTag,
      @NonNull MaterialAutoCompleteTextView inputWatch, @NonNull TextInputLayout layoutAddress,
      @NonNull TextInputLayout layoutBitIndex, @NonNull TextInputLayout layoutBitTrigger,
      @NonNull TextInputLayout layoutDecimals, @NonNull TextInputLayout layoutGrace,
      @NonNull TextInputLayout layoutHigh, @NonNull TextInputLayout layoutLow,
      @NonNull TextInputLayout layoutMessage, @NonNull TextInputLayout layoutName,
      @NonNull TextInputLayout layoutOffset, @NonNull TextInputLayout layoutScale,
      @NonNull TextInputLayout layoutSlaveId, @NonNull TextInputLayout layoutTag,
      @NonNull LinearLayout rowScaling, @NonNull MaterialSwitch switchEnabled,
      @NonNull MaterialSwitch switchUseHigh, @NonNull MaterialSwitch switchUseLow) {
    this.rootView = rootView;
    this.buttonAction = buttonAction;
    this.buttonNotify = buttonNotify;
    this.buttonPick = buttonPick;
    this.buttonSms = buttonSms;
    this.buttonSound = buttonSound;
    this.groupComms = groupComms;
    this.groupNumeric = groupNumeric;
    this.inputAddress = inputAddress;
    this.inputBitIndex = inputBitIndex;
    this.inputBitTrigger = inputBitTrigger;
    this.inputDataType = inputDataType;
    this.inputDecimals = inputDecimals;
    this.inputFunction = inputFunction;
    this.inputGrace = inputGrace;
    this.inputHigh = inputHigh;
    this.inputLow = inputLow;
    this.inputMessage = inputMessage;
    this.inputName = inputName;
    this.inputOffset = inputOffset;
    this.inputScale = inputScale;
    this.inputServer = inputServer;
    this.inputSlaveId = inputSlaveId;
    this.inputTag = inputTag;
    this.inputWatch = inputWatch;
    this.layoutAddress = layoutAddress;
    this.layoutBitIndex = layoutBitIndex;
    this.layoutBitTrigger = layoutBitTrigger;
    this.layoutDecimals = layoutDecimals;
    this.layoutGrace = layoutGrace;
    this.layoutHigh = layoutHigh;
    this.layoutLow = layoutLow;
    this.layoutMessage = layoutMessage;
    this.layoutName = layoutName;
    this.layoutOffset = layoutOffset;
    this.layoutScale = layoutScale;
    this.layoutSlaveId = layoutSlaveId;
    this.layoutTag = layoutTag;
    this.rowScaling = rowScaling;
    this.switchEnabled = switchEnabled;
    this.switchUseHigh = switchUseHigh;
    this.switchUseLow = switchUseLow;
  }

  /**
   * Returns the same ScrollView on every call. The narrowed return type lets callers use
   * ScrollView methods without casting the View that ViewBinding declares.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so no layout parameters from a parent container are
   * applied to the root.
   */
  @NonNull
  public static DialogAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is handed to the inflater only so the root's layout parameters can be generated from
   * it. Attaching is left to the explicit addView below, because the inflater's own attach flag is
   * fixed at false.
   */
  @NonNull
  public static DialogAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes LayoutInflater return the layout's own root instead of parent, which is
    // the view bind has to receive.
    View root = inflater.inflate(R.layout.dialog_alarm, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it. Even
    // then the binding wraps the layout root, not parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any requested attach, so a missing ID throws when the root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Works on any view tree built from this layout, not only one made by inflate. The root must
   * also be a ScrollView, or the cast before construction throws ClassCastException.
   */
  @NonNull
  public static DialogAlarmBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its ID kept for the error message.
    int id;
    // Code after this block runs only when a lookup failed, because the successful path returns
    // from inside it.
    missingId: {
      // id is reassigned before each lookup, so it names the view being sought when break fires.
      // For example, if buttonAction and buttonNotify exist but buttonPick does not, the block
      // exits with id equal to R.id.buttonPick.
      id = R.id.buttonAction;
      // findChildViewById searches beneath rootView and returns null when nothing matches. Its
      // generic result is assigned without an explicit cast, so a view of another class under this
      // ID fails with ClassCastException rather than null.
      MaterialButton buttonAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonAction == null) {
        break missingId;
      }

      id = R.id.buttonNotify;
      MaterialButton buttonNotify = ViewBindings.findChildViewById(rootView, id);
      if (buttonNotify == null) {
        break missingId;
      }

      id = R.id.buttonPick;
      MaterialButton buttonPick = ViewBindings.findChildViewById(rootView, id);
      if (buttonPick == null) {
        break missingId;
      }

      id = R.id.buttonSms;
      MaterialButton buttonSms = ViewBindings.findChildViewById(rootView, id);
      if (buttonSms == null) {
        break missingId;
      }

      id = R.id.buttonSound;
      MaterialButton buttonSound = ViewBindings.findChildViewById(rootView, id);
      if (buttonSound == null) {
        break missingId;
      }

      // Lookups follow field order. Reordering them changes only which ID is reported when several
      // are absent, since the first missing one ends the search.
      id = R.id.groupComms;
      LinearLayout groupComms = ViewBindings.findChildViewById(rootView, id);
      if (groupComms == null) {
        break missingId;
      }

      id = R.id.groupNumeric;
      LinearLayout groupNumeric = ViewBindings.findChildViewById(rootView, id);
      if (groupNumeric == null) {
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

      id = R.id.inputBitTrigger;
      MaterialAutoCompleteTextView inputBitTrigger = ViewBindings.findChildViewById(rootView, id);
      if (inputBitTrigger == null) {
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

      id = R.id.inputGrace;
      TextInputEditText inputGrace = ViewBindings.findChildViewById(rootView, id);
      if (inputGrace == null) {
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

      id = R.id.inputMessage;
      TextInputEditText inputMessage = ViewBindings.findChildViewById(rootView, id);
      if (inputMessage == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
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

      id = R.id.inputTag;
      TextInputEditText inputTag = ViewBindings.findChildViewById(rootView, id);
      if (inputTag == null) {
        break missingId;
      }

      id = R.id.inputWatch;
      MaterialAutoCompleteTextView inputWatch = ViewBindings.findChildViewById(rootView, id);
      if (inputWatch == null) {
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

      id = R.id.layoutBitTrigger;
      TextInputLayout layoutBitTrigger = ViewBindings.findChildViewById(rootView, id);
      if (layoutBitTrigger == null) {
        break missingId;
      }

      id = R.id.layoutDecimals;
      TextInputLayout layoutDecimals = ViewBindings.findChildViewById(rootView, id);
      if (layoutDecimals == null) {
        break missingId;
      }

      id = R.id.layoutGrace;
      TextInputLayout layoutGrace = ViewBindings.findChildViewById(rootView, id);
      if (layoutGrace == null) {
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

      id = R.id.layoutMessage;
      TextInputLayout layoutMessage = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessage == null) {
        break missingId;
      }

      id = R.id.layoutName;
      TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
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

      id = R.id.layoutTag;
      TextInputLayout layoutTag = ViewBindings.findChildViewById(rootView, id);
      if (layoutTag == null) {
        break missingId;
      }

      id = R.id.rowScaling;
      LinearLayout rowScaling = ViewBindings.findChildViewById(rootView, id);
      if (rowScaling == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      MaterialSwitch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.switchUseHigh;
      MaterialSwitch switchUseHigh = ViewBindings.findChildViewById(rootView, id);
      if (switchUseHigh == null) {
        break missingId;
      }

      // Last required view. Passing this check means every lookup above succeeded.
      id = R.id.switchUseLow;
      MaterialSwitch switchUseLow = ViewBindings.findChildViewById(rootView, id);
      if (switchUseLow == null) {
        break missingId;
      }

      // rootView is cast only here, so a tree that is missing an ID reports that view even if its
      // root is some other type.
      return new DialogAlarmBinding((ScrollView) rootView, buttonAction, buttonNotify, buttonPick,
          buttonSms, buttonSound, groupComms, groupNumeric, inputAddress, inputBitIndex,
          inputBitTrigger, inputDataType, inputDecimals, inputFunction, inputGrace, inputHigh,
          inputLow, inputMessage, inputName, inputOffset, inputScale, inputServer, inputSlaveId,
          inputTag, inputWatch, layoutAddress, layoutBitIndex, layoutBitTrigger, layoutDecimals,
          layoutGrace, layoutHigh, layoutLow, layoutMessage, layoutName, layoutOffset, layoutScale,
          layoutSlaveId, layoutTag, rowScaling, switchEnabled, switchUseHigh, switchUseLow);
    }
    // getResourceName turns the integer ID into its full package:type/entry name, so the message
    // names the view instead of a number. It throws Resources.NotFoundException if the ID has no
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means no caller ever receives a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
