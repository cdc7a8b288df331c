/*
 * Holds typed references to the five views of the sheet_widget_picture layout, plus its
 * LinearLayout root. inflate builds the tree, can add it to a parent, and passes the root to bind.
 * bind looks up each view by id and builds an instance only when all five are found; otherwise it
 * throws a NullPointerException naming the first missing id.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

/**
 * View binding for the sheet_widget_picture layout.
 */
public final class SheetWidgetPictureBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonChoosePicture;

    @NonNull
    public final MaterialAutoCompleteTextView inputImageFit;

    @NonNull
    public final TextInputLayout layoutImageFit;

    @NonNull
    public final ImageView previewPicture;

    @NonNull
    public final TextView textPictureSummary;

    /**
     * Called only from bind, once all five views are non-null. The fields never change afterward.
     */
    private SheetWidgetPictureBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton buttonChoosePicture,
            @NonNull MaterialAutoCompleteTextView inputImageFit,
            @NonNull TextInputLayout layoutImageFit, @NonNull ImageView previewPicture,
            @NonNull TextView textPictureSummary) {
        this.rootView = rootView;
        this.buttonChoosePicture = buttonChoosePicture;
        this.inputImageFit = inputImageFit;
        this.layoutImageFit = layoutImageFit;
        this.previewPicture = previewPicture;
        this.textPictureSummary = textPictureSummary;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetWidgetPictureBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetWidgetPictureBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflate returning the layout root for bind, while a non-null parent
        // still shapes its LayoutParams. If attachToParent is true and parent is null, the call
        // fails at addView.
        View root = inflater.inflate(R.layout.sheet_widget_picture, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetWidgetPictureBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id still set, for the error below.
        int id;
        missingId: {
            // Ids are checked in field order. If both previewPicture and textPictureSummary were
            // missing, the error would name previewPicture, because the break happens at the first
            // null.
            id = R.id.buttonChoosePicture;
            MaterialButton buttonChoosePicture = ViewBindings.findChildViewById(rootView, id);
            if (buttonChoosePicture == null) {
                break missingId;
            }

            id = R.id.inputImageFit;
            MaterialAutoCompleteTextView inputImageFit = ViewBindings.findChildViewById(rootView, id);
            if (inputImageFit == null) {
                break missingId;
            }

            id = R.id.layoutImageFit;
            TextInputLayout layoutImageFit = ViewBindings.findChildViewById(rootView, id);
            if (layoutImageFit == null) {
                break missingId;
            }

            id = R.id.previewPicture;
            ImageView previewPicture = ViewBindings.findChildViewById(rootView, id);
            if (previewPicture == null) {
                break missingId;
            }

            id = R.id.textPictureSummary;
            TextView textPictureSummary = ViewBindings.findChildViewById(rootView, id);
            if (textPictureSummary == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only after every lookup has succeeded; a root of
            // another class throws ClassCastException here.
            return new SheetWidgetPictureBinding((LinearLayout) rootView, buttonChoosePicture,
                inputImageFit, layoutImageFit, previewPicture, textPictureSummary);
        }
        // Reachable only through a break, so id is the failing lookup's id, turned into its full
        // resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
