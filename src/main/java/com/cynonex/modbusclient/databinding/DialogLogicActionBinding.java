/*
 * Binds the views of the dialog_logic_action layout, whose root is a ScrollView, into one object
 * of typed, non-null fields. Callers either call inflate, which inflates the layout and may add it
 * to a parent, or pass an already inflated view to bind. Both paths end in bind, which resolves
 * every child by resource ID and only then calls the private constructor. Three fields are nested
 * ItemLogicValueBinding objects built from sub-views found the same way. A layout lacking any
 * required ID makes bind throw NullPointerException naming the first absent ID in lookup order, so
 * a half-filled binding is never returned.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

/**
 * The class is final and its constructor private, so instances come only from bind, and bind
 * returns one only after every required view was found.
 */
@SuppressWarnings("all")
public final class DialogLogicActionBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as a ScrollView, a narrower type
   * than the View that the ViewBinding interface declares.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonBitOff;

  @NonNull
  public final MaterialButton buttonBitOn;

  @NonNull
  public final MaterialButton buttonBitTag;

  @NonNull
  public final MaterialButton buttonSmsGrant;

  @NonNull
  public final MaterialButton buttonStepDown;

  @NonNull
  public final MaterialButton buttonStepUp;

  @NonNull
  public final MaterialButton buttonTarget;

  @NonNull
  public final LinearLayout groupBit;

  @NonNull
  public final LinearLayout groupSms;

  @NonNull
  public final LinearLayout groupStep;

  @NonNull
  public final LinearLayout groupTarget;

  @NonNull
  public final MaterialAutoCompleteTextView inputFirst;

  @NonNull
  public final TextInputEditText inputGap;

  @NonNull
  public final MaterialAutoCompleteTextView inputKind;

  @NonNull
  public final MaterialAutoCompleteTextView inputMessage;

  @NonNull
  public final MaterialAutoCompleteTextView inputPage;

  @NonNull
  public final MaterialAutoCompleteTextView inputSecond;

  @NonNull
  public final TextInputEditText inputText;

  @NonNull
  public final TextInputLayout layoutFirst;

  @NonNull
  public final TextInputLayout layoutGap;

  @NonNull
  public final TextInputLayout layoutKind;

  @NonNull
  public final TextInputLayout layoutMessage;

  @NonNull
  public final TextInputLayout layoutPage;

  @NonNull
  public final TextInputLayout layoutSecond;

  @NonNull
  public final TextInputLayout layoutText;

  @NonNull
  public final TextView textCost;

  @NonNull
  public final TextView textIssues;

  @NonNull
  public final TextView textKindHint;

  @NonNull
  public final TextView textNoTelephony;

  @NonNull
  public final TextView textPreview;

  @NonNull
  public final TextView textSmsPermission;

  @NonNull
  public final TextView textTargetLabel;

  @NonNull
  public final MaterialButtonToggleGroup toggleBit;

  @NonNull
  public final MaterialButtonToggleGroup toggleDirection;

  /**
   * Unlike the view fields above, valueLimit, valueStep and valueWrite hold ItemLogicValueBinding
   * objects for included sub-layouts, so their inner views are reached through those bindings.
   */
  @NonNull
  public final ItemLogicValueBinding valueLimit;

  @NonNull
  public final ItemLogicValueBinding valueStep;

  @NonNull
  public final ItemLogicValueBinding valueWrite;

  /**
   * Parameters follow the same order as the fields, which is alphabetical by ID name. Because bind
   * is the only caller, adding a view means changing the field, this parameter list and the
   * argument list in bind together.
   */
  private DialogLogicActionBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonBitOff, @NonNull MaterialButton buttonBitOn,
      @NonNull MaterialButton buttonBitTag, @NonNull MaterialButton buttonSmsGrant,
      @NonNull MaterialButton buttonStepDown, @NonNull MaterialButton buttonStepUp,
      @NonNull MaterialButton buttonTarget, @NonNull LinearLayout groupBit,
      @NonNull LinearLayout groupSms, @NonNull LinearLayout groupStep,
      @NonNull LinearLayout groupTarget, @NonNull MaterialAutoCompleteTextView inputFirst,
      @NonNull TextInputEditText inputGap, @NonNull MaterialAutoCompleteTextView inputKind,
      @NonNull MaterialAutoCompleteTextView inputMessage,
      @NonNull MaterialAutoCompleteTextView inputPage,
      @NonNull MaterialAutoCompleteTextView inputSecond, @NonNull TextInputEditText inputText,
      @NonNull TextInputLayout layoutFirst, @NonNull TextInputLayout layoutGap,
      @NonNull TextInputLayout layoutKind, @NonNull TextInputLayout layoutMessage,
      @NonNull TextInputLayout layoutPage, @NonNull TextInputLayout layoutSecond,
      @NonNull TextInputLayout layoutText, @NonNull TextView textCost, @NonNull TextView textIssues,
      @NonNull TextView textKindHint, @NonNull TextView textNoTelephony,
      @NonNull TextView textPreview, @NonNull TextView textSmsPermission,
      @NonNull TextView textTargetLabel, @NonNull MaterialButtonToggleGroup toggleBit,
      @NonNull MaterialButtonToggleGroup toggleDirection, @NonNull ItemLogicValueBinding valueLimit,
      @NonNull ItemLogicValueBinding valueStep, @NonNull ItemLogicValueBinding valueWrite) {
    // Only stores references and checks nothing, since bind has already rejected every null before
    // calling this.
    this.rootView = rootView;
    this.buttonBitOff = buttonBitOff;
    this.buttonBitOn = buttonBitOn;
    this.buttonBitTag = buttonBitTag;
    this.buttonSmsGrant = buttonSmsGrant;
    this.buttonStepDown = buttonStepDown;
    this.buttonStepUp = buttonStepUp;
    this.buttonTarget = buttonTarget;
    this.groupBit = groupBit;
    this.groupSms = groupSms;
    this.groupStep = groupStep;
    this.groupTarget = groupTarget;
    this.inputFirst = inputFirst;
    this.inputGap = inputGap;
    this.inputKind = inputKind;
    this.inputMessage = inputMessage;
    this.inputPage = inputPage;
    this.inputSecond = inputSecond;
    this.inputText = inputText;
    this.layoutFirst = layoutFirst;
    this.layoutGap = layoutGap;
    this.layoutKind = layoutKind;
    this.layoutMessage = layoutMessage;
    this.layoutPage = layoutPage;
    this.layoutSecond = layoutSecond;
    this.layoutText = layoutText;
    this.textCost = textCost;
    this.textIssues = textIssues;
    this.textKindHint = textKindHint;
    this.textNoTelephony = textNoTelephony;
    this.textPreview = textPreview;
    this.textSmsPermission = textSmsPermission;
    this.textTargetLabel = textTargetLabel;
    this.toggleBit = toggleBit;
    this.toggleDirection = toggleDirection;
    this.valueLimit = valueLimit;
    this.valueStep = valueStep;
    this.valueWrite = valueWrite;
  }

  /**
   * Returns the same ScrollView on every call; it is the view to place in a container or dialog.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no parent type from which to build layout params out of the
   * root's layout_ attributes, and the caller must attach the returned root itself.
   */
  @NonNull
  public static DialogLogicActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: if attachToParent is true, parent must be non-null, or parent.addView throws
   * NullPointerException.
   */
  @NonNull
  public static DialogLogicActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params for the root while still
    // returning the new root rather than parent. bind needs that root, because it looks up IDs
    // beneath it and casts it to ScrollView.
    View root = inflater.inflate(R.layout.dialog_logic_action, parent, false);
    // Attaching after inflating has the same effect as attachToRoot true: addView appends the root
    // as the last child of parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Can throw NullPointerException if the layout resource lacks any required ID, even after the
    // root was already added to parent.
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere. rootView must be a ScrollView, or the cast at the
   * end throws ClassCastException, and only after all lookups have passed.
   */
  @NonNull
  public static DialogLogicActionBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Each lookup first stores its ID in id, so when a null result breaks out of the block, id
    // still holds the ID that failed. For example, if buttonBitOff and buttonBitOn are found but
    // buttonBitTag is not, the break leaves id = R.id.buttonBitTag, and the later IDs are never
    // looked up.
    missingId: {
      id = R.id.buttonBitOff;
      // findChildViewById searches the views beneath rootView, not rootView itself, and returns
      // null when none has the ID. The generic result is cast to the declared type on assignment,
      // so a view of the wrong class carrying the right ID fails with ClassCastException instead
      // of reaching the null check.
      MaterialButton buttonBitOff = ViewBindings.findChildViewById(rootView, id);
      if (buttonBitOff == null) {
        break missingId;
      }

      id = R.id.buttonBitOn;
      MaterialButton buttonBitOn = ViewBindings.findChildViewById(rootView, id);
      if (buttonBitOn == null) {
        break missingId;
      }

      id = R.id.buttonBitTag;
      MaterialButton buttonBitTag = ViewBindings.findChildViewById(rootView, id);
      if (buttonBitTag == null) {
        break missingId;
      }

      id = R.id.buttonSmsGrant;
      MaterialButton buttonSmsGrant = ViewBindings.findChildViewById(rootView, id);
      if (buttonSmsGrant == null) {
        break missingId;
      }

      id = R.id.buttonStepDown;
      MaterialButton buttonStepDown = ViewBindings.findChildViewById(rootView, id);
      if (buttonStepDown == null) {
        break missingId;
      }

      id = R.id.buttonStepUp;
      MaterialButton buttonStepUp = ViewBindings.findChildViewById(rootView, id);
      if (buttonStepUp == null) {
        break missingId;
      }

      id = R.id.buttonTarget;
      MaterialButton buttonTarget = ViewBindings.findChildViewById(rootView, id);
      if (buttonTarget == null) {
        break missingId;
      }

      id = R.id.groupBit;
      LinearLayout groupBit = ViewBindings.findChildViewById(rootView, id);
      if (groupBit == null) {
        break missingId;
      }

      id = R.id.groupSms;
      LinearLayout groupSms = ViewBindings.findChildViewById(rootView, id);
      if (groupSms == null) {
        break missingId;
      }

      id = R.id.groupStep;
      LinearLayout groupStep = ViewBindings.findChildViewById(rootView, id);
      if (groupStep == null) {
        break missingId;
      }

      id = R.id.groupTarget;
      LinearLayout groupTarget = ViewBindings.findChildViewById(rootView, id);
      if (groupTarget == null) {
        break missingId;
      }

      id = R.id.inputFirst;
      MaterialAutoCompleteTextView inputFirst = ViewBindings.findChildViewById(rootView, id);
      if (inputFirst == null) {
        break missingId;
      }

      id = R.id.inputGap;
      TextInputEditText inputGap = ViewBindings.findChildViewById(rootView, id);
      if (inputGap == null) {
        break missingId;
      }

      id = R.id.inputKind;
      MaterialAutoCompleteTextView inputKind = ViewBindings.findChildViewById(rootView, id);
      if (inputKind == null) {
        break missingId;
      }

      id = R.id.inputMessage;
      MaterialAutoCompleteTextView inputMessage = ViewBindings.findChildViewById(rootView, id);
      if (inputMessage == null) {
        break missingId;
      }

      id = R.id.inputPage;
      MaterialAutoCompleteTextView inputPage = ViewBindings.findChildViewById(rootView, id);
      if (inputPage == null) {
        break missingId;
      }

      id = R.id.inputSecond;
      MaterialAutoCompleteTextView inputSecond = ViewBindings.findChildViewById(rootView, id);
      if (inputSecond == null) {
        break missingId;
      }

      id = R.id.inputText;
      TextInputEditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.layoutFirst;
      TextInputLayout layoutFirst = ViewBindings.findChildViewById(rootView, id);
      if (layoutFirst == null) {
        break missingId;
      }

      id = R.id.layoutGap;
      TextInputLayout layoutGap = ViewBindings.findChildViewById(rootView, id);
      if (layoutGap == null) {
        break missingId;
      }

      id = R.id.layoutKind;
      TextInputLayout layoutKind = ViewBindings.findChildViewById(rootView, id);
      if (layoutKind == null) {
        break missingId;
      }

      id = R.id.layoutMessage;
      TextInputLayout layoutMessage = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessage == null) {
        break missingId;
      }

      id = R.id.layoutPage;
      TextInputLayout layoutPage = ViewBindings.findChildViewById(rootView, id);
      if (layoutPage == null) {
        break missingId;
      }

      id = R.id.layoutSecond;
      TextInputLayout layoutSecond = ViewBindings.findChildViewById(rootView, id);
      if (layoutSecond == null) {
        break missingId;
      }

      id = R.id.layoutText;
      TextInputLayout layoutText = ViewBindings.findChildViewById(rootView, id);
      if (layoutText == null) {
        break missingId;
      }

      id = R.id.textCost;
      TextView textCost = ViewBindings.findChildViewById(rootView, id);
      if (textCost == null) {
        break missingId;
      }

      id = R.id.textIssues;
      TextView textIssues = ViewBindings.findChildViewById(rootView, id);
      if (textIssues == null) {
        break missingId;
      }

      id = R.id.textKindHint;
      TextView textKindHint = ViewBindings.findChildViewById(rootView, id);
      if (textKindHint == null) {
        break missingId;
      }

      id = R.id.textNoTelephony;
      TextView textNoTelephony = ViewBindings.findChildViewById(rootView, id);
      if (textNoTelephony == null) {
        break missingId;
      }

      id = R.id.textPreview;
      TextView textPreview = ViewBindings.findChildViewById(rootView, id);
      if (textPreview == null) {
        break missingId;
      }

      id = R.id.textSmsPermission;
      TextView textSmsPermission = ViewBindings.findChildViewById(rootView, id);
      if (textSmsPermission == null) {
        break missingId;
      }

      id = R.id.textTargetLabel;
      TextView textTargetLabel = ViewBindings.findChildViewById(rootView, id);
      if (textTargetLabel == null) {
        break missingId;
      }

      id = R.id.toggleBit;
      MaterialButtonToggleGroup toggleBit = ViewBindings.findChildViewById(rootView, id);
      if (toggleBit == null) {
        break missingId;
      }

      id = R.id.toggleDirection;
      MaterialButtonToggleGroup toggleDirection = ViewBindings.findChildViewById(rootView, id);
      if (toggleDirection == null) {
        break missingId;
      }

      id = R.id.valueLimit;
      // For the included sub-layouts, the lookup yields a plain View. ItemLogicValueBinding.bind
      // then builds the nested binding from it, and any exception that call throws leaves this
      // method without reaching the missing-ID report.
      View valueLimit = ViewBindings.findChildViewById(rootView, id);
      if (valueLimit == null) {
        break missingId;
      }
      // The nested binding is created before the remaining lookups. If valueStep or valueWrite is
      // then absent, the valueLimit binding already built is dropped along with the rest.
      ItemLogicValueBinding binding_valueLimit = ItemLogicValueBinding.bind(valueLimit);

      id = R.id.valueStep;
      View valueStep = ViewBindings.findChildViewById(rootView, id);
      if (valueStep == null) {
        break missingId;
      }
      ItemLogicValueBinding binding_valueStep = ItemLogicValueBinding.bind(valueStep);

      id = R.id.valueWrite;
      View valueWrite = ViewBindings.findChildViewById(rootView, id);
      if (valueWrite == null) {
        break missingId;
      }
      ItemLogicValueBinding binding_valueWrite = ItemLogicValueBinding.bind(valueWrite);

      // Reached only after all 37 lookups succeeded; the cast of rootView to ScrollView is the
      // last check before the binding exists.
      return new DialogLogicActionBinding((ScrollView) rootView, buttonBitOff, buttonBitOn,
          buttonBitTag, buttonSmsGrant, buttonStepDown, buttonStepUp, buttonTarget, groupBit,
          groupSms, groupStep, groupTarget, inputFirst, inputGap, inputKind, inputMessage, inputPage,
          inputSecond, inputText, layoutFirst, layoutGap, layoutKind, layoutMessage, layoutPage,
          layoutSecond, layoutText, textCost, textIssues, textKindHint, textNoTelephony,
          textPreview, textSmsPermission, textTargetLabel, toggleBit, toggleDirection,
          binding_valueLimit, binding_valueStep, binding_valueWrite);
    }
    // Reached only by a break. The String shares the label's name, which Java allows because
    // labels and variables live in separate namespaces. The name comes back in package:type/entry
    // form, such as "com.cynonex.modbusclient:id/inputGap".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a NullPointerException rather than a dedicated exception type, with the resource
    // name appended to the fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
