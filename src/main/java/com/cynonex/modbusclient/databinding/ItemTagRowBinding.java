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

/**
 * View Binding implementation for {@code item_tag_row.xml}.
 */
public final class ItemTagRowBinding implements ViewBinding {

    /**
     * Kept private and reachable only through getRoot. It is typed LinearLayout because bind casts
     * the given root to that type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView textDetail;
    @NonNull
    public final TextView textTag;

    private ItemTagRowBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final ImageView icon,
            @NonNull final TextView textDetail,
            @NonNull final TextView textTag) {
        this.rootView = rootView;
        this.icon = icon;
        this.textDetail = textDetail;
        this.textTag = textTag;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates a new instance of {@link ItemTagRowBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @return a new instance of {@link ItemTagRowBinding}, never {@code null}.
     */
    @NonNull
    public static ItemTagRowBinding inflate(
            @NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates a new instance of {@link ItemTagRowBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @param parent The {@link ViewGroup} to which the newly
     *               inflated children should be attached, if {@code attachToParent} is {@code true}.
     * @param attachToParent {@code true} to attach the newly inflated view hierarchy to {@code parent},
     *               {@code false} otherwise.
     * @return a new instance of {@link ItemTagRowBinding}, never {@code null}.
     */
    @NonNull
    public static ItemTagRowBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Passing parent gives the root layout params suited to that parent. Passing false leaves
        // attaching to the addView below, so the returned view is always the inflated root and not
        // the parent.
        final View view = inflater.inflate(R.layout.item_tag_row, parent, false);
        // If attachToParent is true, parent must be non-null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Binds the provided {@link View} into a new instance of {@link ItemTagRowBinding}.
     *
     * @param rootView The root of the inflated hierarchy. This value must not be {@code null}.
     * @return a new instance of {@link ItemTagRowBinding}, never {@code null}.
     * @throws NullPointerException if any of the required resources are {@code null}, indicating
     *                              that the view that you provide is incomplete.
     */
    @NonNull
    public static ItemTagRowBinding bind(@NonNull final View rootView) {
        // Holds the id of the latest lookup. After a break, it names the view that was missing.
        int id;
        // A break out of this block is the only way to reach the exception below. When all lookups
        // succeed, the method returns from inside the block.
        missingId: {
            id = R.id.icon;
            final ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.textDetail;
            final TextView textDetail = ViewBindings.findChildViewById(rootView, id);
            if (textDetail == null) {
                break missingId;
            }

            id = R.id.textTag;
            final TextView textTag = ViewBindings.findChildViewById(rootView, id);
            if (textTag == null) {
                break missingId;
            }

            // If the root is not a LinearLayout, this cast throws ClassCastException, even though
            // all three child ids were found.
            return new ItemTagRowBinding((LinearLayout) rootView, icon, textDetail, textTag);
        }
        // getResourceName gives the qualified entry, such as "com.cynonex.modbusclient:id/icon". The
        // message therefore names the id instead of a bare integer.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
