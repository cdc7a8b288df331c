/*
 * Wraps the views of the dialog_emulator layout so callers reach its buttons, inputs, switch and
 * text views through typed final fields instead of repeated id lookups. Either inflate overload
 * inflates the layout and hands the new root to bind. bind finds every required child under that
 * root and only then calls the private constructor; if any child is absent it throws instead of
 * returning a partly filled object. The binding holds nothing but these view references, and
 * getRoot returns the root that was bound.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogEmulatorBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which the ViewBinding interface requires; its
   * type is fixed by the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is set once in the constructor and is never null, because bind reaches
   * the constructor only after every lookup has returned a view.
   */
  @NonNull
  public final MaterialButton buttonAdd;

  @NonNull
  public final MaterialButton buttonBack;

  @NonNull
  public final MaterialButton buttonImport;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final MaterialButton buttonTest;

  @NonNull
  public final LinearLayout groupMemory;

  @NonNull
  public final MaterialAutoCompleteTextView inputGrouping;

  @NonNull
  public final TextInputEditText inputMemoryUnit;

  @NonNull
  public final TextInputEditText inputPollInterval;

  @NonNull
  public final TextInputLayout layoutMemoryUnit;

  @NonNull
  public final TextInputLayout layoutPollInterval;

  @NonNull
  public final LinearLayout listRows;

  @NonNull
  public final MaterialSwitch switchMemory;

  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final TextView textSummary;

  /**
   * Private so that instances come only from bind, which has already proved each argument was
   * found; the constructor stores the references without checks of its own.
   */
  private DialogEmulatorBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonAdd,
      @NonNull MaterialButton buttonBack, @NonNull MaterialButton buttonImport,
      @NonNull MaterialButton buttonSave, @NonNull MaterialButton buttonTest,
      @NonNull LinearLayout groupMemory, @NonNull MaterialAutoCompleteTextView inputGrouping,
      @NonNull TextInputEditText inputMemoryUnit, @NonNull TextInputEditText inputPollInterval,
      @NonNull TextInputLayout layoutMemoryUnit, @NonNull TextInputLayout layoutPollInterval,
      @NonNull LinearLayout listRows, @NonNull MaterialSwitch switchMemory,
      @NonNull TextView textEmpty, @NonNull TextView textSummary) {
    this.rootView = rootView;
    this.buttonAdd = buttonAdd;
    this.buttonBack = buttonBack;
    this.buttonImport = buttonImport;
    this.buttonSave = buttonSave;
    this.buttonTest = buttonTest;
    this.groupMemory = groupMemory;
    this.inputGrouping = inputGrouping;
    this.inputMemoryUnit = inputMemoryUnit;
    this.inputPollInterval = inputPollInterval;
    this.layoutMemoryUnit = layoutMemoryUnit;
    this.layoutPollInterval = layoutPollInterval;
    this.listRows = listRows;
    this.switchMemory = switchMemory;
    this.textEmpty = textEmpty;
    this.textSummary = textSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmulatorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no parent layout parameters and stays unattached, so the caller
    // must place getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEmulatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root, while
    // attachment is forced off; with true here LayoutInflater would return the parent instead of
    // the new root, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.dialog_emulator, parent, false);
    // A true flag requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks fifteen children in a fixed order; the first missing one ends the search, so only that
   * single id is reported even when several are absent.
   */
  @NonNull
  public static DialogEmulatorBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by resource name.
    int id;
    // Labelled block: every break skips the return and lands on the error path below, with id
    // still holding the view that was not found.
    missingId: {
      id = R.id.buttonAdd;
      // findChildViewById searches the root's descendants, and its generic return is cast to the
      // declared type, so a widget of another class under this id throws ClassCastException here.
      MaterialButton buttonAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdd == null) {
        break missingId;
      }

      id = R.id.buttonBack;
      MaterialButton buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonImport;
      MaterialButton buttonImport = ViewBindings.findChildViewById(rootView, id);
      if (buttonImport == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.buttonTest;
      MaterialButton buttonTest = ViewBindings.findChildViewById(rootView, id);
      if (buttonTest == null) {
        break missingId;
      }

      id = R.id.groupMemory;
      LinearLayout groupMemory = ViewBindings.findChildViewById(rootView, id);
      if (groupMemory == null) {
        break missingId;
      }

      id = R.id.inputGrouping;
      MaterialAutoCompleteTextView inputGrouping = ViewBindings.findChildViewById(rootView, id);
      if (inputGrouping == null) {
        break missingId;
      }

      id = R.id.inputMemoryUnit;
      TextInputEditText inputMemoryUnit = ViewBindings.findChildViewById(rootView, id);
      if (inputMemoryUnit == null) {
        break missingId;
      }

      id = R.id.inputPollInterval;
      TextInputEditText inputPollInterval = ViewBindings.findChildViewById(rootView, id);
      if (inputPollInterval == null) {
        break missingId;
      }

      id = R.id.layoutMemoryUnit;
      TextInputLayout layoutMemoryUnit = ViewBindings.findChildViewById(rootView, id);
      if (layoutMemoryUnit == null) {
        break missingId;
      }

      id = R.id.layoutPollInterval;
      TextInputLayout layoutPollInterval = ViewBindings.findChildViewById(rootView, id);
      if (layoutPollInterval == null) {
        break missingId;
      }

      id = R.id.listRows;
      LinearLayout listRows = ViewBindings.findChildViewById(rootView, id);
      if (listRows == null) {
        break missingId;
      }

      id = R.id.switchMemory;
      MaterialSwitch switchMemory = ViewBindings.findChildViewById(rootView, id);
      if (switchMemory == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      id = R.id.textSummary;
      TextView textSummary = ViewBindings.findChildViewById(rootView, id);
      if (textSummary == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose root is not a LinearLayout throws
      // ClassCastException here even after all children were found.
      return new DialogEmulatorBinding((LinearLayout) rootView, buttonAdd, buttonBack, buttonImport,
          buttonSave, buttonTest, groupMemory, inputGrouping, inputMemoryUnit, inputPollInterval,
          layoutMemoryUnit, layoutPollInterval, listRows, switchMemory, textEmpty, textSummary);
    }
    // Reached only through a break; for example, if buttonSave is absent, id equals
    // R.id.buttonSave and the message carries that resource's full name as getResourceName returns
    // it.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown although nothing was dereferenced, signalling that a
    // required non-null field could not be filled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
