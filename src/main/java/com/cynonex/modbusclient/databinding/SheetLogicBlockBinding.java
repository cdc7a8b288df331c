/*
 * Holds typed references to the views of the sheet_logic_block layout, so callers use fields
 * instead of repeated id lookups. An instance comes from inflate, which inflates that layout,
 * optionally attaches it and then hands the root to bind. It can also come from bind called
 * directly on a view tree the caller already has. bind resolves each required id under the root in
 * a fixed order, fails on the first one it cannot find, and only then builds the object, whose
 * fields are all final and set once. The nested manual section is exposed as its own
 * ItemLogicManualBinding rather than as a bare view.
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
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;
import com.cynonex.modbusclient.ui.GateSymbolView;

/**
 * The constructor is private, so bind is the only place instances are made; both inflate overloads
 * end by calling bind.
 */
public final class SheetLogicBlockBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; it is the exact view passed to bind, held as a
   * LinearLayout after the cast at the end of bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonAddElse;

  @NonNull
  public final MaterialButton buttonAddInput;

  @NonNull
  public final MaterialButton buttonAddThen;

  @NonNull
  public final MaterialButton buttonCancel;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final MaterialAutoCompleteTextView inputGate;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final MaterialAutoCompleteTextView inputNoData;

  @NonNull
  public final TextInputEditText inputRefresh;

  @NonNull
  public final TextInputLayout layoutName;

  @NonNull
  public final TextInputLayout layoutRefresh;

  @NonNull
  public final LinearLayout listElse;

  @NonNull
  public final LinearLayout listInputs;

  @NonNull
  public final LinearLayout listThen;

  /**
   * A binding object rather than a view: bind finds the manual view and passes it to
   * ItemLogicManualBinding.bind, so the section's inner views are reached through this object.
   */
  @NonNull
  public final ItemLogicManualBinding manual;

  @NonNull
  public final NestedScrollView scroller;

  @NonNull
  public final GateSymbolView symbol;

  @NonNull
  public final TextView textElseError;

  @NonNull
  public final TextView textGateMeaning;

  @NonNull
  public final TextView textInputsError;

  @NonNull
  public final TextView textIssues;

  @NonNull
  public final TextView textThenError;

  /**
   * Only stores references and performs no lookups; bind has already checked every argument for
   * null before calling it.
   */
  private SheetLogicBlockBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonAddElse, @NonNull MaterialButton buttonAddInput,
      @NonNull MaterialButton buttonAddThen, @NonNull MaterialButton buttonCancel,
      @NonNull MaterialButton buttonSave, @NonNull MaterialAutoCompleteTextView inputGate,
      @NonNull TextInputEditText inputName,
      @NonNull MaterialAutoCompleteTextView inputNoData,
      @NonNull TextInputEditText inputRefresh, @NonNull TextInputLayout layoutName,
      @NonNull TextInputLayout layoutRefresh, @NonNull LinearLayout listElse,
      @NonNull LinearLayout listInputs, @NonNull LinearLayout listThen,
      @NonNull ItemLogicManualBinding manual, @NonNull NestedScrollView scroller,
      @NonNull GateSymbolView symbol, @NonNull TextView textElseError,
      @NonNull TextView textGateMeaning, @NonNull TextView textInputsError,
      @NonNull TextView textIssues, @NonNull TextView textThenError) {
    this.rootView = rootView;
    this.buttonAddElse = buttonAddElse;
    this.buttonAddInput = buttonAddInput;
    this.buttonAddThen = buttonAddThen;
    this.buttonCancel = buttonCancel;
    this.buttonSave = buttonSave;
    this.inputGate = inputGate;
    this.inputName = inputName;
    this.inputNoData = inputNoData;
    this.inputRefresh = inputRefresh;
    this.layoutName = layoutName;
    this.layoutRefresh = layoutRefresh;
    this.listElse = listElse;
    this.listInputs = listInputs;
    this.listThen = listThen;
    this.manual = manual;
    this.scroller = scroller;
    this.symbol = symbol;
    this.textElseError = textElseError;
    this.textGateMeaning = textGateMeaning;
    this.textInputsError = textInputsError;
    this.textIssues = textIssues;
    this.textThenError = textThenError;
  }

  /**
   * This is the view to add to a container when inflate was called without attaching; with
   * attachToParent true it is already a child of parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the inflater has no container to build layout params from, so the root's
   * layout_ attributes from XML are dropped and the caller must place getRoot() itself.
   */
  @NonNull
  public static SheetLogicBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater create layout params suited to that container, while false
   * stops it from attaching; attachment, when asked for, is done below with addView, before bind
   * runs.
   */
  @NonNull
  public static SheetLogicBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_logic_block, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly and a
    // null parent throws NullPointerException; with false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup first stores its id in id, then fetches the view; a null result breaks out of the
   * labeled block with id still naming that view. The checks run in alphabetical order of id name,
   * so with buttonSave and textIssues both missing the error names buttonSave, and textIssues is
   * never looked up.
   */
  @NonNull
  public static SheetLogicBlockBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.buttonAddElse;
      MaterialButton buttonAddElse = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddElse == null) {
        break missingId;
      }

      id = R.id.buttonAddInput;
      MaterialButton buttonAddInput = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddInput == null) {
        break missingId;
      }

      id = R.id.buttonAddThen;
      MaterialButton buttonAddThen = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddThen == null) {
        break missingId;
      }

      id = R.id.buttonCancel;
      MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.inputGate;
      MaterialAutoCompleteTextView inputGate = ViewBindings.findChildViewById(rootView, id);
      if (inputGate == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.inputNoData;
      MaterialAutoCompleteTextView inputNoData = ViewBindings.findChildViewById(rootView, id);
      if (inputNoData == null) {
        break missingId;
      }

      id = R.id.inputRefresh;
      TextInputEditText inputRefresh = ViewBindings.findChildViewById(rootView, id);
      if (inputRefresh == null) {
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

      id = R.id.listElse;
      LinearLayout listElse = ViewBindings.findChildViewById(rootView, id);
      if (listElse == null) {
        break missingId;
      }

      id = R.id.listInputs;
      LinearLayout listInputs = ViewBindings.findChildViewById(rootView, id);
      if (listInputs == null) {
        break missingId;
      }

      id = R.id.listThen;
      LinearLayout listThen = ViewBindings.findChildViewById(rootView, id);
      if (listThen == null) {
        break missingId;
      }

      id = R.id.manual;
      View manual = ViewBindings.findChildViewById(rootView, id);
      if (manual == null) {
        break missingId;
      }
      // Wrapping happens right after the manual view is found and before scroller and the later
      // ids are checked, so any exception thrown inside ItemLogicManualBinding.bind reaches the
      // caller ahead of a missing later view.
      ItemLogicManualBinding binding_manual = ItemLogicManualBinding.bind(manual);

      id = R.id.scroller;
      NestedScrollView scroller = ViewBindings.findChildViewById(rootView, id);
      if (scroller == null) {
        break missingId;
      }

      id = R.id.symbol;
      GateSymbolView symbol = ViewBindings.findChildViewById(rootView, id);
      if (symbol == null) {
        break missingId;
      }

      id = R.id.textElseError;
      TextView textElseError = ViewBindings.findChildViewById(rootView, id);
      if (textElseError == null) {
        break missingId;
      }

      id = R.id.textGateMeaning;
      TextView textGateMeaning = ViewBindings.findChildViewById(rootView, id);
      if (textGateMeaning == null) {
        break missingId;
      }

      id = R.id.textInputsError;
      TextView textInputsError = ViewBindings.findChildViewById(rootView, id);
      if (textInputsError == null) {
        break missingId;
      }

      id = R.id.textIssues;
      TextView textIssues = ViewBindings.findChildViewById(rootView, id);
      if (textIssues == null) {
        break missingId;
      }

      id = R.id.textThenError;
      TextView textThenError = ViewBindings.findChildViewById(rootView, id);
      if (textThenError == null) {
        break missingId;
      }

      // The cast to LinearLayout is done only here, after every child lookup; a root of another
      // type passes all checks above and then throws ClassCastException.
      return new SheetLogicBlockBinding((LinearLayout) rootView, buttonAddElse, buttonAddInput,
          buttonAddThen, buttonCancel, buttonSave, inputGate, inputName, inputNoData, inputRefresh,
          layoutName, layoutRefresh, listElse, listInputs, listThen, binding_manual, scroller,
          symbol, textElseError, textGateMeaning, textInputsError, textIssues, textThenError);
    }
    // Turns the numeric id into its full resource name of the form package:id/entry, such as one
    // ending in id/listThen, so the message names the view instead of showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException with that name appended after the fixed prefix, so a
    // missing listThen gives a message ending in id/listThen.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
