/*
 * Gives typed access to the five child views of the dialog_activation layout, whose root is a
 * ScrollView. Both inflate methods end in bind, which searches for each view by ID in a fixed
 * order and builds the binding only when all of them are found. Otherwise it throws a
 * NullPointerException naming the first missing ID.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

/**
 * The constructor is private, so bind is the only way to create an instance, and every field it
 * sets holds a view that was found.
 */
public final class DialogActivationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonCopyId;

  @NonNull
  public final TextInputEditText inputCode;

  @NonNull
  public final TextInputEditText inputDeviceId;

  @NonNull
  public final TextInputLayout layoutCode;

  @NonNull
  public final TextView textActivationState;

  private DialogActivationBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonCopyId, @NonNull TextInputEditText inputCode,
      @NonNull TextInputEditText inputDeviceId, @NonNull TextInputLayout layoutCode,
      @NonNull TextView textActivationState) {
    this.rootView = rootView;
    this.buttonCopyId = buttonCopyId;
    this.inputCode = inputCode;
    this.inputDeviceId = inputDeviceId;
    this.layoutCode = layoutCode;
    this.textActivationState = textActivationState;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivationBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attachment returns a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false during inflation and handled by addView when asked for, so the
    // root passed to bind is always the ScrollView from the layout rather than the parent.
    View root = inflater.inflate(R.layout.dialog_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivationBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so after a break it still holds the ID whose view was
    // absent, and the searches for any later IDs are skipped.
    missingId: {
      id = R.id.buttonCopyId;
      MaterialButton buttonCopyId = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopyId == null) {
        break missingId;
      }

      id = R.id.inputCode;
      TextInputEditText inputCode = ViewBindings.findChildViewById(rootView, id);
      if (inputCode == null) {
        break missingId;
      }

      id = R.id.inputDeviceId;
      TextInputEditText inputDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (inputDeviceId == null) {
        break missingId;
      }

      id = R.id.layoutCode;
      TextInputLayout layoutCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutCode == null) {
        break missingId;
      }

      id = R.id.textActivationState;
      TextView textActivationState = ViewBindings.findChildViewById(rootView, id);
      if (textActivationState == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root given to bind is a ScrollView.
      return new DialogActivationBinding((ScrollView) rootView, buttonCopyId, inputCode,
          inputDeviceId, layoutCode, textActivationState);
    }
    // Resolves to a name such as "com.cynonex.modbusclient:id/inputCode" for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
