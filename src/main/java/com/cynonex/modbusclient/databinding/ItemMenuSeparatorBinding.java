/*
 * Wraps the item_menu_separator layout, whose root is a FrameLayout with no bound children. Both
 * inflate overloads inflate the layout and lead to bind, which null-checks the root and casts it.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cynonex.modbusclient.R;

public final class ItemMenuSeparatorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemMenuSeparatorBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout parameters. Attachment, if requested, happens in the next
    // step, so bind always receives the separator's own root.
    View root = inflater.inflate(R.layout.item_menu_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuSeparatorBinding bind(@NonNull View rootView) {
    // With no child IDs to check, this null test is the only validation before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than FrameLayout throws a ClassCastException here.
    return new ItemMenuSeparatorBinding((FrameLayout) rootView);
  }
}
