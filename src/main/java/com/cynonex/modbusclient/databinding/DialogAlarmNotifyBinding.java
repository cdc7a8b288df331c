/*
 * Binds the dialog_alarm_notify layout, a LinearLayout root holding a button, a switch and a text
 * view, to typed fields. inflate builds the view tree and passes it to bind, which finds the three
 * children by ID in order. If one is absent, bind throws NullPointerException naming the first one
 * missing.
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
import com.cynonex.modbusclient.R;

/**
 * Instances come only from bind, so all three fields are non-null.
 */
public final class DialogAlarmNotifyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonGrant;

  @NonNull
  public final MaterialSwitch switchEnabled;

  @NonNull
  public final TextView textPermission;

  private DialogAlarmNotifyBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonGrant, @NonNull MaterialSwitch switchEnabled,
      @NonNull TextView textPermission) {
    this.rootView = rootView;
    this.buttonGrant = buttonGrant;
    this.switchEnabled = switchEnabled;
    this.textPermission = textPermission;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlarmNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlarmNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters, and the inflater never attaches. addView below is
    // the single place the root joins parent, which must then be non-null.
    View root = inflater.inflate(R.layout.dialog_alarm_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAlarmNotifyBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its ID kept for the error message.
    int id;
    // If buttonGrant and switchEnabled are found but textPermission is not, id holds
    // R.id.textPermission and the message names it.
    missingId: {
      id = R.id.buttonGrant;
      MaterialButton buttonGrant = ViewBindings.findChildViewById(rootView, id);
      if (buttonGrant == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      MaterialSwitch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.textPermission;
      TextView textPermission = ViewBindings.findChildViewById(rootView, id);
      if (textPermission == null) {
        break missingId;
      }

      // The root must be a LinearLayout. The cast throws ClassCastException otherwise, but only
      // after all three children were found.
      return new DialogAlarmNotifyBinding((LinearLayout) rootView, buttonGrant, switchEnabled,
          textPermission);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
