/*
 * Binds the dialog_page layout, rooted at a ScrollView, to four fields: a MaterialButton, a
 * MaterialAutoCompleteTextView, and a TextInputEditText with its TextInputLayout. Both inflate
 * overloads end in bind, which finds each child by ID beneath the root. It builds the binding
 * through the private constructor only when all four exist, and otherwise throws
 * NullPointerException naming the first missing resource.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

@SuppressWarnings("all")
public final class DialogPageBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonBackground;

  @NonNull
  public final MaterialAutoCompleteTextView inputIcon;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputLayout layoutName;

  private DialogPageBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonBackground, @NonNull MaterialAutoCompleteTextView inputIcon,
      @NonNull TextInputEditText inputName, @NonNull TextInputLayout layoutName) {
    this.rootView = rootView;
    this.buttonBackground = buttonBackground;
    this.inputIcon = inputIcon;
    this.inputName = inputName;
    this.layoutName = layoutName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done by addView afterwards, so the
    // returned root is the ScrollView and not the parent. A true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPageBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // The order of lookups decides which ID is reported when several are missing. If inputIcon and
    // layoutName are both absent, id is R.id.inputIcon at the break, and layoutName is never
    // searched.
    missingId: {
      id = R.id.buttonBackground;
      MaterialButton buttonBackground = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackground == null) {
        break missingId;
      }

      id = R.id.inputIcon;
      MaterialAutoCompleteTextView inputIcon = ViewBindings.findChildViewById(rootView, id);
      if (inputIcon == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.layoutName;
      TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when bind receives a root other than a ScrollView,
      // after all four lookups have passed.
      return new DialogPageBinding((ScrollView) rootView, buttonBackground, inputIcon, inputName,
          layoutName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
