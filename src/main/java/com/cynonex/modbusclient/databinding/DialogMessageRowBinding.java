/*
 * Binds the dialog_message_row layout, rooted at a LinearLayout, to seven typed fields: two text
 * inputs, their two TextInputLayout wrappers and three TextViews. inflate inflates the layout,
 * optionally attaches the root and then defers to bind. bind looks up each ID beneath the root in
 * a fixed order and calls the private constructor only when all are found. The first missing ID
 * aborts with a NullPointerException naming it, so a returned binding has no null fields.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

@SuppressWarnings("all")
public final class DialogMessageRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText inputText;

  @NonNull
  public final TextInputEditText inputTitle;

  @NonNull
  public final TextInputLayout layoutText;

  @NonNull
  public final TextInputLayout layoutTitle;

  @NonNull
  public final TextView textCost;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textPlaceholders;

  /**
   * The constructor is private, so bind, after all its null checks, is the only way to obtain an
   * instance.
   */
  private DialogMessageRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText inputText, @NonNull TextInputEditText inputTitle,
      @NonNull TextInputLayout layoutText, @NonNull TextInputLayout layoutTitle,
      @NonNull TextView textCost, @NonNull TextView textError,
      @NonNull TextView textPlaceholders) {
    this.rootView = rootView;
    this.inputText = inputText;
    this.inputTitle = inputTitle;
    this.layoutText = layoutText;
    this.layoutTitle = layoutTitle;
    this.textCost = textCost;
    this.textError = textError;
    this.textPlaceholders = textPlaceholders;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMessageRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMessageRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the call returns the LinearLayout itself. A true
    // attachToParent with a null parent fails at addView with NullPointerException.
    View root = inflater.inflate(R.layout.dialog_message_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMessageRowBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // id is updated before each lookup, so after a break it names the view that was not found. For
    // example, when only textError is absent, the five earlier lookups pass, the break leaves id =
    // R.id.textError, and textPlaceholders is never searched.
    missingId: {
      id = R.id.inputText;
      TextInputEditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.inputTitle;
      TextInputEditText inputTitle = ViewBindings.findChildViewById(rootView, id);
      if (inputTitle == null) {
        break missingId;
      }

      id = R.id.layoutText;
      TextInputLayout layoutText = ViewBindings.findChildViewById(rootView, id);
      if (layoutText == null) {
        break missingId;
      }

      id = R.id.layoutTitle;
      TextInputLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.textCost;
      TextView textCost = ViewBindings.findChildViewById(rootView, id);
      if (textCost == null) {
        break missingId;
      }

      id = R.id.textError;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      id = R.id.textPlaceholders;
      TextView textPlaceholders = ViewBindings.findChildViewById(rootView, id);
      if (textPlaceholders == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind was given a root that is not a LinearLayout,
      // even though every child was found.
      return new DialogMessageRowBinding((LinearLayout) rootView, inputText, inputTitle, layoutText,
          layoutTitle, textCost, textError, textPlaceholders);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
