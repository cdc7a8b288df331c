/*
 * Binds the dialog_export_brand layout, exposing its check box and note text as typed fields.
 * inflate builds the layout and passes the root to bind, which looks up both children and
 * constructs the binding only when both are present. Otherwise it throws with the missing view's
 * resource name.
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

import com.google.android.material.checkbox.MaterialCheckBox;
import com.cynonex.modbusclient.R;

public final class DialogExportBrandBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCheckBox checkIncludeBrand;

  @NonNull
  public final TextView textBrandNote;

  private DialogExportBrandBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox checkIncludeBrand, @NonNull TextView textBrandNote) {
    this.rootView = rootView;
    this.checkIncludeBrand = checkIncludeBrand;
    this.textBrandNote = textBrandNote;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportBrandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportBrandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left off here and done by hand below, so bind always receives the inflated
    // root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_export_brand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportBrandBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by resource name.
    int id;
    // Either break jumps to the error path, with id naming whichever of the two lookups failed.
    missingId: {
      id = R.id.checkIncludeBrand;
      MaterialCheckBox checkIncludeBrand = ViewBindings.findChildViewById(rootView, id);
      if (checkIncludeBrand == null) {
        break missingId;
      }

      id = R.id.textBrandNote;
      TextView textBrandNote = ViewBindings.findChildViewById(rootView, id);
      if (textBrandNote == null) {
        break missingId;
      }

      // The unchecked cast requires the layout's root to be a LinearLayout; any other root type
      // throws ClassCastException.
      return new DialogExportBrandBinding((LinearLayout) rootView, checkIncludeBrand,
          textBrandNote);
    }
    // For example, a missing textBrandNote leaves id equal to R.id.textBrandNote, whose full
    // resource name ends up in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
