/*
 * Binds the dialog_brand_preview layout, whose root is a LinearLayout, to an object exposing its
 * three required views as final, non-null fields. inflate builds the tree from the layout and
 * hands it to bind. bind finds the three views in order and throws at the first one missing, so a
 * returned binding is always complete.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynonex.modbusclient.R;

public final class DialogBrandPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textTagline;

  /**
   * Only bind calls this, after all three views have been found.
   */
  private DialogBrandPreviewBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageLogo,
      @NonNull TextView textName, @NonNull TextView textTagline) {
    this.rootView = rootView;
    this.imageLogo = imageLogo;
    this.textName = textName;
    this.textTagline = textTagline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBrandPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBrandPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the root is attached to it just below, and only
    // when asked.
    View root = inflater.inflate(R.layout.dialog_brand_preview, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBrandPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Any lookup that returns null breaks out of this block to the exception, carrying the id in
    // id.
    missingId: {
      id = R.id.imageLogo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.textName;
      TextView textName = ViewBindings.findChildViewById(rootView, id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.textTagline;
      TextView textTagline = ViewBindings.findChildViewById(rootView, id);
      if (textTagline == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with a different outer element fails here.
      return new DialogBrandPreviewBinding((LinearLayout) rootView, imageLogo, textName,
          textTagline);
    }
    // Example: if imageLogo is found but textName is not, the message names textName's resource,
    // and textTagline is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
