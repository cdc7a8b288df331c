/*
 * Holds typed references to the views of the sheet_math_block layout, including the nested manual
 * section as an ItemLogicManualBinding, so callers work with fields instead of id lookups. inflate
 * inflates that layout, optionally attaches it to a parent, and passes the root to bind. bind can
 * also be called directly on a tree that was inflated elsewhere. It checks each required id under
 * the root in turn, throws on the first missing one and names it, and only builds the object once
 * all are found. Every field is final and is set once by the private constructor.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;
import com.cynonex.modbusclient.ui.GateSymbolView;

/**
 * Construction goes only through bind, because the constructor is private; both inflate overloads
 * end by calling bind.
 */
public final class SheetMathBlockBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view passed to bind, held as a LinearLayout after the cast
   * at the end of bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonCancel;

  @NonNull
  public final MaterialButton buttonCondition;

  @NonNull
  public final MaterialButton buttonOutput;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final LinearLayout groupCondition;

  @NonNull
  public final TextInputEditText inputFallback;

  @NonNull
  public final TextInputEditText inputFormula;

  @NonNull
  public final TextInputEditText inputName;

  /**
   * inputOnError, like inputRunWhen, is typed as MaterialAutoCompleteTextView while the other
   * input fields are TextInputEditText, so callers can give it an adapter of choices through
   * setAdapter, which those fields do not offer.
   */
  @NonNull
  public final MaterialAutoCompleteTextView inputOnError;

  @NonNull
  public final TextInputEditText inputRefresh;

  @NonNull
  public final MaterialAutoCompleteTextView inputRunWhen;

  @NonNull
  public final TextInputLayout layoutFallback;

  @NonNull
  public final TextInputLayout layoutFormula;

  @NonNull
  public final TextInputLayout layoutName;

  @NonNull
  public final TextInputLayout layoutRefresh;

  @NonNull
  public final LinearLayout listInputs;

  /**
   * A nested binding, not a view: bind finds the manual view and hands it to
   * ItemLogicManualBinding.bind, and that section's inner views are reached through this object.
   */
  @NonNull
  public final ItemLogicManualBinding manual;

  @NonNull
  public final NestedScrollView scroller;

  /**
   * Typed as MaterialSwitch, so its on or off state is read with isChecked and changes are
   * observed with a checked-change listener.
   */
  @NonNull
  public final MaterialSwitch switchConditionInvert;

  @NonNull
  public final GateSymbolView symbol;

  @NonNull
  public final TextView textConditionError;

  @NonNull
  public final TextView textFallbackError;

  @NonNull
  public final TextView textFormulaError;

  @NonNull
  public final TextView textHelp;

  @NonNull
  public final TextView textInputsNone;

  @NonNull
  public final TextView textIssues;

  @NonNull
  public final TextView textOutputError;

  @NonNull
  public final TextView textPreview;

  private SheetMathBlockBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonCancel, @NonNull MaterialButton buttonCondition,
      @NonNull MaterialButton buttonOutput, @NonNull MaterialButton buttonSave,
      @NonNull LinearLayout groupCondition, @NonNull TextInputEditText inputFallback,
      @NonNull TextInputEditText inputFormula, @NonNull TextInputEditText inputName,
      @NonNull MaterialAutoCompleteTextView inputOnError,
      @NonNull TextInputEditText inputRefresh,
      @NonNull MaterialAutoCompleteTextView inputRunWhen,
      @NonNull TextInputLayout layoutFallback, @NonNull TextInputLayout layoutFormula,
      @NonNull TextInputLayout layoutName, @NonNull TextInputLayout layoutRefresh,
      @NonNull LinearLayout listInputs, @NonNull ItemLogicManualBinding manual,
      @NonNull NestedScrollView scroller, @NonNull MaterialSwitch switchConditionInvert,
      @NonNull GateSymbolView symbol, @NonNull TextView textConditionError,
      @NonNull TextView textFallbackError, @NonNull TextView textFormulaError,
      @NonNull TextView textHelp, @NonNull TextView textInputsNone, @NonNull TextView textIssues,
      @NonNull TextView textOutputError, @NonNull TextView textPreview) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonCondition = buttonCondition;
    this.buttonOutput = buttonOutput;
    this.buttonSave = buttonSave;
    this.groupCondition = groupCondition;
    this.inputFallback = inputFallback;
    this.inputFormula = inputFormula;
    this.inputName = inputName;
    this.inputOnError = inputOnError;
    this.inputRefresh = inputRefresh;
    this.inputRunWhen = inputRunWhen;
    this.layoutFallback = layoutFallback;
    this.layoutFormula = layoutFormula;
    this.layoutName = layoutName;
    this.layoutRefresh = layoutRefresh;
    this.listInputs = listInputs;
    this.manual = manual;
    this.scroller = scroller;
    this.switchConditionInvert = switchConditionInvert;
    this.symbol = symbol;
    this.textConditionError = textConditionError;
    this.textFallbackError = textFallbackError;
    this.textFormulaError = textFormulaError;
    this.textHelp = textHelp;
    this.textInputsNone = textInputsNone;
    this.textIssues = textIssues;
    this.textOutputError = textOutputError;
    this.textPreview = textPreview;
  }

  /**
   * When inflate ran with attachToParent true this view is already inside parent; otherwise the
   * caller must add it to a container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the XML layout_ attributes on the root are dropped and the root
   * starts detached.
   */
  @NonNull
  public static SheetMathBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Giving parent lets the inflater build layout params for that container type, while false keeps
   * it from attaching; any attachment is done below, before bind.
   */
  @NonNull
  public static SheetMathBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_math_block, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly; a
    // null parent here throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the required ids in alphabetical order of name, recording each in id before the
   * lookup. The first null breaks out with id set, so with both buttonCondition and textPreview
   * missing the error names buttonCondition, and textPreview is never looked up.
   */
  @NonNull
  public static SheetMathBlockBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.buttonCancel;
      MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonCondition;
      MaterialButton buttonCondition = ViewBindings.findChildViewById(rootView, id);
      if (buttonCondition == null) {
        break missingId;
      }

      id = R.id.buttonOutput;
      MaterialButton buttonOutput = ViewBindings.findChildViewById(rootView, id);
      if (buttonOutput == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.groupCondition;
      LinearLayout groupCondition = ViewBindings.findChildViewById(rootView, id);
      if (groupCondition == null) {
        break missingId;
      }

      id = R.id.inputFallback;
      TextInputEditText inputFallback = ViewBindings.findChildViewById(rootView, id);
      if (inputFallback == null) {
        break missingId;
      }

      id = R.id.inputFormula;
      TextInputEditText inputFormula = ViewBindings.findChildViewById(rootView, id);
      if (inputFormula == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.inputOnError;
      MaterialAutoCompleteTextView inputOnError = ViewBindings.findChildViewById(rootView, id);
      if (inputOnError == null) {
        break missingId;
      }

      id = R.id.inputRefresh;
      TextInputEditText inputRefresh = ViewBindings.findChildViewById(rootView, id);
      if (inputRefresh == null) {
        break missingId;
      }

      id = R.id.inputRunWhen;
      MaterialAutoCompleteTextView inputRunWhen = ViewBindings.findChildViewById(rootView, id);
      if (inputRunWhen == null) {
        break missingId;
      }

      id = R.id.layoutFallback;
      TextInputLayout layoutFallback = ViewBindings.findChildViewById(rootView, id);
      if (layoutFallback == null) {
        break missingId;
      }

      id = R.id.layoutFormula;
      TextInputLayout layoutFormula = ViewBindings.findChildViewById(rootView, id);
      if (layoutFormula == null) {
        break missingId;
      }

      id = R.id.layoutName;
      TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
        break missingId;
      }

      id = R.id.layoutRefresh;
      TextInputLayout layoutRefresh = ViewBindings.findChildViewById(rootView, id);
      if (layoutRefresh == null) {
        break missingId;
      }

      id = R.id.listInputs;
      LinearLayout listInputs = ViewBindings.findChildViewById(rootView, id);
      if (listInputs == null) {
        break missingId;
      }

      id = R.id.manual;
      View manual = ViewBindings.findChildViewById(rootView, id);
      if (manual == null) {
        break missingId;
      }
      // The manual view is wrapped as soon as it is found, before scroller, switchConditionInvert
      // and the rest are checked, so an exception from ItemLogicManualBinding.bind reaches the
      // caller ahead of any later missing view.
      ItemLogicManualBinding binding_manual = ItemLogicManualBinding.bind(manual);

      id = R.id.scroller;
      NestedScrollView scroller = ViewBindings.findChildViewById(rootView, id);
      if (scroller == null) {
        break missingId;
      }

      id = R.id.switchConditionInvert;
      MaterialSwitch switchConditionInvert = ViewBindings.findChildViewById(rootView, id);
      if (switchConditionInvert == null) {
        break missingId;
      }

      id = R.id.symbol;
      GateSymbolView symbol = ViewBindings.findChildViewById(rootView, id);
      if (symbol == null) {
        break missingId;
      }

      id = R.id.textConditionError;
      TextView textConditionError = ViewBindings.findChildViewById(rootView, id);
      if (textConditionError == null) {
        break missingId;
      }

      id = R.id.textFallbackError;
      TextView textFallbackError = ViewBindings.findChildViewById(rootView, id);
      if (textFallbackError == null) {
        break missingId;
      }

      id = R.id.textFormulaError;
      TextView textFormulaError = ViewBindings.findChildViewById(rootView, id);
      if (textFormulaError == null) {
        break missingId;
      }

      id = R.id.textHelp;
      TextView textHelp = ViewBindings.findChildViewById(rootView, id);
      if (textHelp == null) {
        break missingId;
      }

      id = R.id.textInputsNone;
      TextView textInputsNone = ViewBindings.findChildViewById(rootView, id);
      if (textInputsNone == null) {
        break missingId;
      }

      id = R.id.textIssues;
      TextView textIssues = ViewBindings.findChildViewById(rootView, id);
      if (textIssues == null) {
        break missingId;
      }

      id = R.id.textOutputError;
      TextView textOutputError = ViewBindings.findChildViewById(rootView, id);
      if (textOutputError == null) {
        break missingId;
      }

      id = R.id.textPreview;
      TextView textPreview = ViewBindings.findChildViewById(rootView, id);
      if (textPreview == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all child lookups have succeeded; a root
      // of another type gets through every check and then throws ClassCastException.
      return new SheetMathBlockBinding((LinearLayout) rootView, buttonCancel, buttonCondition,
          buttonOutput, buttonSave, groupCondition, inputFallback, inputFormula, inputName,
          inputOnError, inputRefresh, inputRunWhen, layoutFallback, layoutFormula, layoutName,
          layoutRefresh, listInputs, binding_manual, scroller, switchConditionInvert, symbol,
          textConditionError, textFallbackError, textFormulaError, textHelp, textInputsNone,
          textIssues, textOutputError, textPreview);
    }
    // Resolves the numeric id to its full resource name of the form package:id/entry, so a missing
    // inputFormula shows up by name rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException whose message is the fixed prefix followed by that resource
    // name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
