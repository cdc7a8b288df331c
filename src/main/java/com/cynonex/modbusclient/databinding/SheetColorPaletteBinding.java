package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cynonex.modbusclient.R;

/**
 * View Binding implementation for {@code sheet_color_palette.xml}.
 */
public final class SheetColorPaletteBinding implements ViewBinding {

    /**
     * Typed LinearLayout because bind casts the root to it. Any other root type fails there.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonClose;
    @NonNull
    public final MaterialButton buttonSpectrum;
    @NonNull
    public final GridLayout gridSwatches;
    /**
     * The gridSwatches type is the androidx GridLayout. If a view with this id is a different
     * GridLayout class, the typed assignment in bind throws ClassCastException instead of
     * reporting a missing id.
     */
    @NonNull
    public final TextView textCurrent;
    @NonNull
    public final TextView textTitle;
    /**
     * Declared as plain View, so any widget carrying this id satisfies the lookup.
     */
    @NonNull
    public final View viewCurrent;

    private SheetColorPaletteBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final MaterialButton buttonClose,
            @NonNull final MaterialButton buttonSpectrum,
            @NonNull final GridLayout gridSwatches,
            @NonNull final TextView textCurrent,
            @NonNull final TextView textTitle,
            @NonNull final View viewCurrent) {
        this.rootView = rootView;
        this.buttonClose = buttonClose;
        this.buttonSpectrum = buttonSpectrum;
        this.gridSwatches = gridSwatches;
        this.textCurrent = textCurrent;
        this.textTitle = textTitle;
        this.viewCurrent = viewCurrent;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates a new instance of {@link SheetColorPaletteBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @return a new instance of {@link SheetColorPaletteBinding}, never {@code null}.
     */
    @NonNull
    public static SheetColorPaletteBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates a new instance of {@link SheetColorPaletteBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @param parent The {@link ViewGroup} to which the newly
     *               inflated children should be attached, if {@code attachToParent} is {@code true}.
     * @param attachToParent {@code true} to attach the newly inflated view hierarchy to {@code parent},
     *               {@code false} otherwise.
     * @return a new instance of {@link SheetColorPaletteBinding}, never {@code null}.
     */
    @NonNull
    public static SheetColorPaletteBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Inflating against parent without attaching still applies parent-specific layout params.
        // The addView below attaches the view only on request.
        final View view = inflater.inflate(R.layout.sheet_color_palette, parent, false);
        // A true flag with a null parent ends in NullPointerException from addView.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Binds the provided {@link View} into a new instance of {@link SheetColorPaletteBinding}.
     *
     * @param rootView The root of the inflated hierarchy. This value must not be {@code null}.
     * @return a new instance of {@link SheetColorPaletteBinding}, never {@code null}.
     * @throws NullPointerException if any of the required resources are {@code null}, indicating
     *                              that the view that you provide is incomplete.
     */
    @NonNull
    public static SheetColorPaletteBinding bind(@NonNull final View rootView) {
        // Updated before each lookup, so a break leaves it on the first id that was not found.
        int id;
        // Falling out of this labelled block is the only route to the exception. Success returns
        // from inside it.
        missingId: {
            // Lookups run in this fixed order. If several ids are absent, only the first absent
            // one in this order is reported.
            id = R.id.buttonClose;
            final MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
            if (buttonClose == null) {
                break missingId;
            }

            id = R.id.buttonSpectrum;
            final MaterialButton buttonSpectrum = ViewBindings.findChildViewById(rootView, id);
            if (buttonSpectrum == null) {
                break missingId;
            }

            id = R.id.gridSwatches;
            final GridLayout gridSwatches = ViewBindings.findChildViewById(rootView, id);
            if (gridSwatches == null) {
                break missingId;
            }

            id = R.id.textCurrent;
            final TextView textCurrent = ViewBindings.findChildViewById(rootView, id);
            if (textCurrent == null) {
                break missingId;
            }

            id = R.id.textTitle;
            final TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            id = R.id.viewCurrent;
            final View viewCurrent = ViewBindings.findChildViewById(rootView, id);
            if (viewCurrent == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException here, after all six
            // children were found.
            return new SheetColorPaletteBinding((LinearLayout) rootView, buttonClose,
                    buttonSpectrum, gridSwatches, textCurrent, textTitle, viewCurrent);
        }
        // Turns the int id into its resource entry name so the message says which view is missing.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
