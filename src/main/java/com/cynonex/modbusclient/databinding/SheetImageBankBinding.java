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
 * View Binding implementation for {@code sheet_image_bank.xml}.
 */
public final class SheetImageBankBinding implements ViewBinding {

    /**
     * Private, typed LinearLayout to match the cast in bind, and handed out by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonClose;
    /**
     * The groups field is a LinearLayout. If the view with this id is any other class, the typed
     * assignment in bind throws ClassCastException.
     */
    @NonNull
    public final LinearLayout groups;
    @NonNull
    public final TextView textSubtitle;
    @NonNull
    public final TextView textTitle;

    private SheetImageBankBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final MaterialButton buttonClose,
            @NonNull final LinearLayout groups,
            @NonNull final TextView textSubtitle,
            @NonNull final TextView textTitle) {
        this.rootView = rootView;
        this.buttonClose = buttonClose;
        this.groups = groups;
        this.textSubtitle = textSubtitle;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates a new instance of {@link SheetImageBankBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @return a new instance of {@link SheetImageBankBinding}, never {@code null}.
     */
    @NonNull
    public static SheetImageBankBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates a new instance of {@link SheetImageBankBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @param parent The {@link ViewGroup} to which the newly
     *               inflated children should be attached, if {@code attachToParent} is {@code true}.
     * @param attachToParent {@code true} to attach the newly inflated view hierarchy to {@code parent},
     *               {@code false} otherwise.
     * @return a new instance of {@link SheetImageBankBinding}, never {@code null}.
     */
    @NonNull
    public static SheetImageBankBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // The parent is used to build layout params, but the view is not attached at this point.
        // The returned view is always the sheet root.
        final View view = inflater.inflate(R.layout.sheet_image_bank, parent, false);
        // If attachToParent is true and parent is null, addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Binds the provided {@link View} into a new instance of {@link SheetImageBankBinding}.
     *
     * @param rootView The root of the inflated hierarchy. This value must not be {@code null}.
     * @return a new instance of {@link SheetImageBankBinding}, never {@code null}.
     * @throws NullPointerException if any of the required resources are {@code null}, indicating
     *                              that the view that you provide is incomplete.
     */
    @NonNull
    public static SheetImageBankBinding bind(@NonNull final View rootView) {
        // Set before each lookup, so after a break it holds the id that was not found.
        int id;
        // Breaking out of this block is the only way to reach the throw below. Success returns
        // early from within it.
        missingId: {
            // Checks run in this order. When several ids are absent, the first in this order is
            // reported.
            id = R.id.buttonClose;
            final MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
            if (buttonClose == null) {
                break missingId;
            }

            id = R.id.groups;
            final LinearLayout groups = ViewBindings.findChildViewById(rootView, id);
            if (groups == null) {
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

            // The root must be a LinearLayout. Otherwise this cast throws ClassCastException after
            // the four children were found.
            return new SheetImageBankBinding((LinearLayout) rootView, buttonClose, groups,
                    textSubtitle, textTitle);
        }
        // Converts the int id to its qualified resource name for the exception text.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
