/*
 * Holds typed, non-null references to the views of the dialog_alarm_sms layout, so callers can use
 * those views without looking them up again. An instance comes either from inflate, which builds
 * the layout and then calls bind, or from bind on a view tree that already exists. bind checks
 * each required id in a fixed order. It either returns a fully filled instance or throws at the
 * first id it cannot find, so an existing binding never holds a null view. Every field is final
 * and is set once in the private constructor.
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

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class DialogAlarmSmsBinding implements ViewBinding {
  /**
   * The layout's top-level view, kept private and handed out through getRoot already cast to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout groupSms;

  @NonNull
  public final MaterialAutoCompleteTextView inputFirst;

  @NonNull
  public final TextInputEditText inputGap;

  @NonNull
  public final MaterialAutoCompleteTextView inputMessage;

  /**
   * Unlike inputFirst, inputGap and inputMessage, this input has no matching TextInputLayout field
   * in this binding.
   */
  @NonNull
  public final MaterialAutoCompleteTextView inputSecond;

  @NonNull
  public final TextInputLayout layoutFirst;

  @NonNull
  public final TextInputLayout layoutGap;

  @NonNull
  public final TextInputLayout layoutMessage;

  @NonNull
  public final MaterialSwitch switchEnabled;

  @NonNull
  public final TextView textCost;

  @NonNull
  public final TextView textNoTelephony;

  @NonNull
  public final TextView textPreview;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private DialogAlarmSmsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout groupSms,
      @NonNull MaterialAutoCompleteTextView inputFirst, @NonNull TextInputEditText inputGap,
      @NonNull MaterialAutoCompleteTextView inputMessage,
      @NonNull MaterialAutoCompleteTextView inputSecond, @NonNull TextInputLayout layoutFirst,
      @NonNull TextInputLayout layoutGap, @NonNull TextInputLayout layoutMessage,
      @NonNull MaterialSwitch switchEnabled, @NonNull TextView textCost,
      @NonNull TextView textNoTelephony, @NonNull TextView textPreview) {
    this.rootView = rootView;
    this.groupSms = groupSms;
    this.inputFirst = inputFirst;
    this.inputGap = inputGap;
    this.inputMessage = inputMessage;
    this.inputSecond = inputSecond;
    this.layoutFirst = layoutFirst;
    this.layoutGap = layoutGap;
    this.layoutMessage = layoutMessage;
    this.switchEnabled = switchEnabled;
    this.textCost = textCost;
    this.textNoTelephony = textNoTelephony;
    this.textPreview = textPreview;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlarmSmsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached and gets no layout params from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlarmSmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it; attaching is
    // always deferred to the next step by passing false here.
    View root = inflater.inflate(R.layout.dialog_alarm_sms, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAlarmSmsBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so when the labeled block is left early the id still
    // names the missing view.
    int id;
    // Each break skips the return and falls through to the exception below; reaching the return
    // means all twelve lookups succeeded.
    missingId: {
      id = R.id.groupSms;
      // Each lookup searches beneath rootView, and the result is assigned to the declared type, so
      // a layout element of another type fails here with a ClassCastException.
      LinearLayout groupSms = ViewBindings.findChildViewById(rootView, id);
      if (groupSms == null) {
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

      id = R.id.inputMessage;
      MaterialAutoCompleteTextView inputMessage = ViewBindings.findChildViewById(rootView, id);
      if (inputMessage == null) {
        break missingId;
      }

      id = R.id.inputSecond;
      MaterialAutoCompleteTextView inputSecond = ViewBindings.findChildViewById(rootView, id);
      if (inputSecond == null) {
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

      id = R.id.layoutMessage;
      TextInputLayout layoutMessage = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessage == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      MaterialSwitch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.textCost;
      TextView textCost = ViewBindings.findChildViewById(rootView, id);
      if (textCost == null) {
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

      // The cast assumes the layout's top-level element is a ScrollView; any other root type
      // throws a ClassCastException here.
      return new DialogAlarmSmsBinding((ScrollView) rootView, groupSms, inputFirst, inputGap,
          inputMessage, inputSecond, layoutFirst, layoutGap, layoutMessage, switchEnabled, textCost,
          textNoTelephony, textPreview);
    }
    // Example: if groupSms and inputFirst are found but inputGap is not, id still equals
    // R.id.inputGap. The message then ends with that id's full resource name in package:type/entry
    // form, and the views after it are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
