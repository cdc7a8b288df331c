/*
 * Wraps the dialog_alarm_sound layout in an object that has one final, non-null field for each of
 * its nine required views, with a ScrollView as the root. Callers either call inflate, which
 * builds the view tree from the layout and passes it to bind, or call bind directly on a tree they
 * already have. bind resolves the ids one by one. The first id it cannot find ends the lookup and
 * raises an exception naming that id, so callers never get a partly filled binding.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.cynonex.modbusclient.R;

public final class DialogAlarmSoundBinding implements ViewBinding {
  /**
   * Top-level view of the layout, returned by getRoot; bind casts it to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonStopTest;

  @NonNull
  public final MaterialButton buttonTest;

  @NonNull
  public final LinearLayout groupSound;

  @NonNull
  public final MaterialAutoCompleteTextView inputEffect;

  @NonNull
  public final SeekBar seekVolume;

  @NonNull
  public final MaterialSwitch switchEnabled;

  @NonNull
  public final MaterialSwitch switchUntilAck;

  @NonNull
  public final TextView textVolume;

  @NonNull
  public final TextView textVolumeWarning;

  /**
   * Reached only from bind, after every view has been found.
   */
  private DialogAlarmSoundBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonStopTest, @NonNull MaterialButton buttonTest,
      @NonNull LinearLayout groupSound, @NonNull MaterialAutoCompleteTextView inputEffect,
      @NonNull SeekBar seekVolume, @NonNull MaterialSwitch switchEnabled,
      @NonNull MaterialSwitch switchUntilAck, @NonNull TextView textVolume,
      @NonNull TextView textVolumeWarning) {
    this.rootView = rootView;
    this.buttonStopTest = buttonStopTest;
    this.buttonTest = buttonTest;
    this.groupSound = groupSound;
    this.inputEffect = inputEffect;
    this.seekVolume = seekVolume;
    this.switchEnabled = switchEnabled;
    this.switchUntilAck = switchUntilAck;
    this.textVolume = textVolume;
    this.textVolumeWarning = textVolumeWarning;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlarmSoundBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlarmSoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. The parent only shapes the root's layout
    // params here, and attaching happens separately just below.
    View root = inflater.inflate(R.layout.dialog_alarm_sound, parent, false);
    // Needs a non-null parent whenever attachToParent is true, since addView is called on parent
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAlarmSoundBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the error path can report exactly which id was not found.
    int id;
    // Breaking out of this block is the only way to reach the exception; the normal path returns
    // from inside it.
    missingId: {
      id = R.id.buttonStopTest;
      // Views are resolved in field order. If both buttonStopTest and seekVolume were missing,
      // only buttonStopTest would be reported.
      MaterialButton buttonStopTest = ViewBindings.findChildViewById(rootView, id);
      if (buttonStopTest == null) {
        break missingId;
      }

      id = R.id.buttonTest;
      MaterialButton buttonTest = ViewBindings.findChildViewById(rootView, id);
      if (buttonTest == null) {
        break missingId;
      }

      id = R.id.groupSound;
      LinearLayout groupSound = ViewBindings.findChildViewById(rootView, id);
      if (groupSound == null) {
        break missingId;
      }

      id = R.id.inputEffect;
      MaterialAutoCompleteTextView inputEffect = ViewBindings.findChildViewById(rootView, id);
      if (inputEffect == null) {
        break missingId;
      }

      id = R.id.seekVolume;
      SeekBar seekVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekVolume == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      MaterialSwitch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.switchUntilAck;
      MaterialSwitch switchUntilAck = ViewBindings.findChildViewById(rootView, id);
      if (switchUntilAck == null) {
        break missingId;
      }

      id = R.id.textVolume;
      TextView textVolume = ViewBindings.findChildViewById(rootView, id);
      if (textVolume == null) {
        break missingId;
      }

      id = R.id.textVolumeWarning;
      TextView textVolumeWarning = ViewBindings.findChildViewById(rootView, id);
      if (textVolumeWarning == null) {
        break missingId;
      }

      // Throws a ClassCastException if the layout's outermost element is not a ScrollView.
      return new DialogAlarmSoundBinding((ScrollView) rootView, buttonStopTest, buttonTest,
          groupSound, inputEffect, seekVolume, switchEnabled, switchUntilAck, textVolume,
          textVolumeWarning);
    }
    // getResourceName turns the numeric id into its readable package:type/entry name for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
