/*
 * Gives typed access to the twelve child views of the canvas_widget layout, three of which are the
 * app's own view classes ChartView, InstrumentView and SevenSegmentView. Both inflate methods end
 * in bind, which searches for each child by ID in a fixed order and stops at the first one not
 * found. The binding is created only when all twelve are present, whichever of them a caller
 * actually uses; a missing one produces a NullPointerException naming its ID.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynonex.modbusclient.R;
import com.cynonex.modbusclient.ui.ChartView;
import com.cynonex.modbusclient.ui.InstrumentView;
import com.cynonex.modbusclient.ui.SevenSegmentView;

/**
 * The constructor is private, so bind alone creates instances, and it passes only views it found,
 * which keeps every public field non-null.
 */
public final class CanvasWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout body;

  @NonNull
  public final ChartView chart;

  @NonNull
  public final ImageView imageBit;

  @NonNull
  public final ImageView imageChevron;

  @NonNull
  public final ImageView imagePicture;

  @NonNull
  public final InstrumentView instrument;

  @NonNull
  public final SevenSegmentView segmentValue;

  @NonNull
  public final TextView textBadge;

  @NonNull
  public final TextView textCaption;

  @NonNull
  public final TextView textState;

  @NonNull
  public final TextView textStateBelow;

  @NonNull
  public final TextView textValue;

  private CanvasWidgetBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout body,
      @NonNull ChartView chart, @NonNull ImageView imageBit, @NonNull ImageView imageChevron,
      @NonNull ImageView imagePicture, @NonNull InstrumentView instrument,
      @NonNull SevenSegmentView segmentValue, @NonNull TextView textBadge,
      @NonNull TextView textCaption, @NonNull TextView textState,
      @NonNull TextView textStateBelow, @NonNull TextView textValue) {
    this.rootView = rootView;
    this.body = body;
    this.chart = chart;
    this.imageBit = imageBit;
    this.imageChevron = imageChevron;
    this.imagePicture = imagePicture;
    this.instrument = instrument;
    this.segmentValue = segmentValue;
    this.textBadge = textBadge;
    this.textCaption = textCaption;
    this.textState = textState;
    this.textStateBelow = textStateBelow;
    this.textValue = textValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CanvasWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent without attaching, so the widget root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CanvasWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachment is always false during inflation and
    // is done by addView when requested, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.canvas_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CanvasWidgetBinding bind(@NonNull View rootView) {
    int id;
    // Every step sets id before its search, so when a break leaves the block, id identifies the
    // first view that was missing; the later ones are never searched.
    missingId: {
      id = R.id.body;
      FrameLayout body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.chart;
      // findChildViewById is generic, so the view's type comes from this variable; a view under
      // this ID of a different class would raise ClassCastException here instead of the missing-ID
      // exception.
      ChartView chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.imageBit;
      ImageView imageBit = ViewBindings.findChildViewById(rootView, id);
      if (imageBit == null) {
        break missingId;
      }

      id = R.id.imageChevron;
      ImageView imageChevron = ViewBindings.findChildViewById(rootView, id);
      if (imageChevron == null) {
        break missingId;
      }

      id = R.id.imagePicture;
      ImageView imagePicture = ViewBindings.findChildViewById(rootView, id);
      if (imagePicture == null) {
        break missingId;
      }

      // The same type rule applies to the custom views: the ID must sit on an InstrumentView (and
      // on a SevenSegmentView below) for these assignments to succeed.
      id = R.id.instrument;
      InstrumentView instrument = ViewBindings.findChildViewById(rootView, id);
      if (instrument == null) {
        break missingId;
      }

      id = R.id.segmentValue;
      SevenSegmentView segmentValue = ViewBindings.findChildViewById(rootView, id);
      if (segmentValue == null) {
        break missingId;
      }

      id = R.id.textBadge;
      TextView textBadge = ViewBindings.findChildViewById(rootView, id);
      if (textBadge == null) {
        break missingId;
      }

      id = R.id.textCaption;
      TextView textCaption = ViewBindings.findChildViewById(rootView, id);
      if (textCaption == null) {
        break missingId;
      }

      id = R.id.textState;
      TextView textState = ViewBindings.findChildViewById(rootView, id);
      if (textState == null) {
        break missingId;
      }

      id = R.id.textStateBelow;
      TextView textStateBelow = ViewBindings.findChildViewById(rootView, id);
      if (textStateBelow == null) {
        break missingId;
      }

      id = R.id.textValue;
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      // The cast requires the root given to bind to be a LinearLayout; any other root type throws
      // ClassCastException at this point.
      return new CanvasWidgetBinding((LinearLayout) rootView, body, chart, imageBit, imageChevron,
          imagePicture, instrument, segmentValue, textBadge, textCaption, textState, textStateBelow,
          textValue);
    }
    // For example "com.cynonex.modbusclient:id/textValue".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
