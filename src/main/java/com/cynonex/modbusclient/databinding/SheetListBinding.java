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
import com.cynonex.modbusclient.R;

/**
 * View Binding implementation for {@code sheet_list.xml}.
 */
public final class SheetListBinding implements ViewBinding {

    /**
     * Kept private and typed LinearLayout, matching the cast applied to the root in bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonAdd;
    @NonNull
    public final MaterialButton buttonClose;
    /**
     * The rows field must be a LinearLayout. A different view class with this id throws
     * ClassCastException on assignment in bind, not the missing-view error.
     */
    @NonNull
    public final LinearLayout rows;
    @NonNull
    public final TextView textSubtitle;
    @NonNull
    public final TextView textTitle;

    private SheetListBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final MaterialButton buttonAdd,
            @NonNull final MaterialButton buttonClose,
            @NonNull final LinearLayout rows,
            @NonNull final TextView textSubtitle,
            @NonNull final TextView textTitle) {
        this.rootView = rootView;
        this.buttonAdd = buttonAdd;
        this.buttonClose = buttonClose;
        this.rows = rows;
        this.textSubtitle = textSubtitle;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates a new instance of {@link SheetListBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @return a new instance of {@link SheetListBinding}, never {@code null}.
     */
    @NonNull
    public static SheetListBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates a new instance of {@link SheetListBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @param parent The {@link ViewGroup} to which the newly
     *               inflated children should be attached, if {@code attachToParent} is {@code true}.
     * @param attachToParent {@code true} to attach the newly inflated view hierarchy to {@code parent},
     *               {@code false} otherwise.
     * @return a new instance of {@link SheetListBinding}, never {@code null}.
     */
    @NonNull
    public static SheetListBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Passing parent produces layout params fitted to it. Passing false defers attaching to
        // addView, so the returned view is the sheet root in both cases.
        final View view = inflater.inflate(R.layout.sheet_list, parent, false);
        // With attachToParent true, a null parent makes addView throw NullPointerException.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Binds the provided {@link View} into a new instance of {@link SheetListBinding}.
     *
     * @param rootView The root of the inflated hierarchy. This value must not be {@code null}.
     * @return a new instance of {@link SheetListBinding}, never {@code null}.
     * @throws NullPointerException if any of the required resources are {@code null}, indicating
     *                              that the view that you provide is incomplete.
     */
    @NonNull
    public static SheetListBinding bind(@NonNull final View rootView) {
        // Tracks the id currently being looked up. The throw after the block depends on it holding
        // the failing id.
        int id;
        // Any missing child breaks out of this block to the throw. Only when all five are found
        // does the method return from inside it.
        missingId: {
            // The fixed order of checks decides which id is named when more than one is absent.
            id = R.id.buttonAdd;
            final MaterialButton buttonAdd = ViewBindings.findChildViewById(rootView, id);
            if (buttonAdd == null) {
                break missingId;
            }

            id = R.id.buttonClose;
            final MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
            if (buttonClose == null) {
                break missingId;
            }

            id = R.id.rows;
            final LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
            if (rows == null) {
                break missingId;
            }

            id = R.id.textSubtitle;
            final TextView textSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (textSubtitle == null) {
                break missingId;
            }

            id = R.id.textTitle;
            final TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            // If the root is not a LinearLayout, this cast throws ClassCastException once all
            // children are found.
            return new SheetListBinding((LinearLayout) rootView, buttonAdd, buttonClose, rows,
                    textSubtitle, textTitle);
        }
        // Turns the numeric id into its resource name, such as "com.cynonex.modbusclient:id/rows",
        // for the message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
