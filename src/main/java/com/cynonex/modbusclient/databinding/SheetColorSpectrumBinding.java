package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

/**
 * View Binding implementation for {@code sheet_color_spectrum.xml}.
 */
public final class SheetColorSpectrumBinding implements ViewBinding {

    /**
     * Exposed only through getRoot, which returns it typed as LinearLayout. The cast in bind
     * enforces that type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonApply;
    @NonNull
    public final MaterialButton buttonCancel;
    @NonNull
    public final MaterialButton buttonCopyHex;
    @NonNull
    public final MaterialButton buttonPasteHex;
    /**
     * inputHex and layoutHexInput are looked up from the root separately, and each must be
     * present. Finding the layout does not supply the edit text inside it, or the reverse.
     */
    @NonNull
    public final TextInputEditText inputHex;
    @NonNull
    public final TextView labelHue;
    @NonNull
    public final TextView labelSaturation;
    @NonNull
    public final TextView labelValue;
    @NonNull
    public final TextInputLayout layoutHexInput;
    /**
     * The three seek bars are only bound here. Their ranges and progress come from the layout, not
     * from this class.
     */
    @NonNull
    public final SeekBar seekHue;
    @NonNull
    public final SeekBar seekSaturation;
    @NonNull
    public final SeekBar seekValue;
    @NonNull
    public final TextView textHex;
    @NonNull
    public final TextView textTitle;
    /**
     * Declared as plain View, so any widget type with this id is accepted.
     */
    @NonNull
    public final View viewPreview;

    private SheetColorSpectrumBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final MaterialButton buttonApply,
            @NonNull final MaterialButton buttonCancel,
            @NonNull final MaterialButton buttonCopyHex,
            @NonNull final MaterialButton buttonPasteHex,
            @NonNull final TextInputEditText inputHex,
            @NonNull final TextView labelHue,
            @NonNull final TextView labelSaturation,
            @NonNull final TextView labelValue,
            @NonNull final TextInputLayout layoutHexInput,
            @NonNull final SeekBar seekHue,
            @NonNull final SeekBar seekSaturation,
            @NonNull final SeekBar seekValue,
            @NonNull final TextView textHex,
            @NonNull final TextView textTitle,
            @NonNull final View viewPreview) {
        this.rootView = rootView;
        this.buttonApply = buttonApply;
        this.buttonCancel = buttonCancel;
        this.buttonCopyHex = buttonCopyHex;
        this.buttonPasteHex = buttonPasteHex;
        this.inputHex = inputHex;
        this.labelHue = labelHue;
        this.labelSaturation = labelSaturation;
        this.labelValue = labelValue;
        this.layoutHexInput = layoutHexInput;
        this.seekHue = seekHue;
        this.seekSaturation = seekSaturation;
        this.seekValue = seekValue;
        this.textHex = textHex;
        this.textTitle = textTitle;
        this.viewPreview = viewPreview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates a new instance of {@link SheetColorSpectrumBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @return a new instance of {@link SheetColorSpectrumBinding}, never {@code null}.
     */
    @NonNull
    public static SheetColorSpectrumBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates a new instance of {@link SheetColorSpectrumBinding} from a {@link LayoutInflater}.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view hierarchy, must
     *                 not be {@code null}.
     * @param parent The {@link ViewGroup} to which the newly
     *               inflated children should be attached, if {@code attachToParent} is {@code true}.
     * @param attachToParent {@code true} to attach the newly inflated view hierarchy to {@code parent},
     *               {@code false} otherwise.
     * @return a new instance of {@link SheetColorSpectrumBinding}, never {@code null}.
     */
    @NonNull
    public static SheetColorSpectrumBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Passing parent here only shapes the root's layout params. Because attachToRoot is false,
        // the inflated root is returned, and attaching happens below only if requested.
        final View view = inflater.inflate(R.layout.sheet_color_spectrum, parent, false);
        // attachToParent true requires a non-null parent, or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Binds the provided {@link View} into a new instance of {@link SheetColorSpectrumBinding}.
     *
     * @param rootView The root of the inflated hierarchy. This value must not be {@code null}.
     * @return a new instance of {@link SheetColorSpectrumBinding}, never {@code null}.
     * @throws NullPointerException if any of the required resources are {@code null}, indicating
     *                              that the view that you provide is incomplete.
     */
    @NonNull
    public static SheetColorSpectrumBinding bind(@NonNull final View rootView) {
        // Always holds the id of the lookup in progress. When a lookup breaks out, the message
        // below reports that id.
        int id;
        // Every missing child leaves this labelled block through break, which leads to the single
        // throw at the end. Only the full set of fifteen children reaches the constructor.
        missingId: {
            // The order of checks decides which id the error names when more than one is absent.
            id = R.id.buttonApply;
            final MaterialButton buttonApply = ViewBindings.findChildViewById(rootView, id);
            if (buttonApply == null) {
                break missingId;
            }

            id = R.id.buttonCancel;
            final MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.buttonCopyHex;
            final MaterialButton buttonCopyHex = ViewBindings.findChildViewById(rootView, id);
            if (buttonCopyHex == null) {
                break missingId;
            }

            id = R.id.buttonPasteHex;
            final MaterialButton buttonPasteHex = ViewBindings.findChildViewById(rootView, id);
            if (buttonPasteHex == null) {
                break missingId;
            }

            id = R.id.inputHex;
            // The result is cast to the declared type on assignment. A view with this id but a
            // different class throws ClassCastException here, not the missing-view error.
            final TextInputEditText inputHex = ViewBindings.findChildViewById(rootView, id);
            if (inputHex == null) {
                break missingId;
            }

            id = R.id.labelHue;
            final TextView labelHue = ViewBindings.findChildViewById(rootView, id);
            if (labelHue == null) {
                break missingId;
            }

            id = R.id.labelSaturation;
            final TextView labelSaturation = ViewBindings.findChildViewById(rootView, id);
            if (labelSaturation == null) {
                break missingId;
            }

            id = R.id.labelValue;
            final TextView labelValue = ViewBindings.findChildViewById(rootView, id);
            if (labelValue == null) {
                break missingId;
            }

            id = R.id.layoutHexInput;
            final TextInputLayout layoutHexInput = ViewBindings.findChildViewById(rootView, id);
            if (layoutHexInput == null) {
                break missingId;
            }

            id = R.id.seekHue;
            final SeekBar seekHue = ViewBindings.findChildViewById(rootView, id);
            if (seekHue == null) {
                break missingId;
            }

            id = R.id.seekSaturation;
            final SeekBar seekSaturation = ViewBindings.findChildViewById(rootView, id);
            if (seekSaturation == null) {
                break missingId;
            }

            id = R.id.seekValue;
            final SeekBar seekValue = ViewBindings.findChildViewById(rootView, id);
            if (seekValue == null) {
                break missingId;
            }

            id = R.id.textHex;
            final TextView textHex = ViewBindings.findChildViewById(rootView, id);
            if (textHex == null) {
                break missingId;
            }

            id = R.id.textTitle;
            final TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            id = R.id.viewPreview;
            final View viewPreview = ViewBindings.findChildViewById(rootView, id);
            if (viewPreview == null) {
                break missingId;
            }

            // Casting the root fails with ClassCastException if it is not a LinearLayout. This
            // check runs only after every child id has been found.
            return new SheetColorSpectrumBinding((LinearLayout) rootView, buttonApply, buttonCancel,
                    buttonCopyHex, buttonPasteHex, inputHex, labelHue, labelSaturation, labelValue,
                    layoutHexInput, seekHue, seekSaturation, seekValue, textHex, textTitle,
                    viewPreview);
        }
        // Resolves the numeric id to its resource name, such as
        // "com.cynonex.modbusclient:id/inputHex", for a readable message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
