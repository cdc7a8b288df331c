/*
 * Holds typed references to the views of the sheet_state_block layout, so callers can reach them
 * without doing their own id lookups. inflate builds the layout tree, can add it to a parent, and
 * passes the root to bind. bind finds each required view under that root in a fixed order and
 * wraps the included manual and value sections in their own binding objects. The private
 * constructor is reached only from bind, so an instance exists only when every lookup returned a
 * view; otherwise bind throws a NullPointerException naming the first id it could not find. After
 * that the fields never change, and getRoot gives the tree to place on screen.
 */
package com.cynonex.modbusclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;
import com.cynonex.modbusclient.ui.GateSymbolView;
import com.cynonex.modbusclient.ui.TimerDiagramView;

/**
 * View binding for the sheet_state_block layout.
 */
public final class SheetStateBlockBinding implements ViewBinding {
    /**
     * Root of the layout tree. bind casts the view it receives to LinearLayout, so a root of
     * another class fails with ClassCastException before this field is ever set.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton buttonAddElse;

    @NonNull
    public final MaterialButton buttonAddPair;

    @NonNull
    public final MaterialButton buttonAddThen;

    @NonNull
    public final MaterialButton buttonCancel;

    @NonNull
    public final MaterialButton buttonSave;

    @NonNull
    public final MaterialButton buttonValueOutput;

    @NonNull
    public final TimerDiagramView diagram;

    @NonNull
    public final LinearLayout groupLimits;

    @NonNull
    public final LinearLayout groupPair;

    @NonNull
    public final LinearLayout groupPreset;

    @NonNull
    public final LinearLayout groupTime2;

    @NonNull
    public final LinearLayout groupTimer;

    @NonNull
    public final LinearLayout groupTimes;

    @NonNull
    public final LinearLayout groupValueOutput;

    /**
     * inputDirection, inputNoData and inputTimerType are auto-complete fields, while inputName and
     * inputRefresh are plain text inputs. The three TextInputLayout fields below are separate
     * lookups and are not derived from these inputs.
     */
    @NonNull
    public final MaterialAutoCompleteTextView inputDirection;

    @NonNull
    public final TextInputEditText inputName;

    @NonNull
    public final MaterialAutoCompleteTextView inputNoData;

    @NonNull
    public final TextInputEditText inputRefresh;

    @NonNull
    public final MaterialAutoCompleteTextView inputTimerType;

    @NonNull
    public final TextInputLayout layoutDirection;

    @NonNull
    public final TextInputLayout layoutName;

    @NonNull
    public final TextInputLayout layoutRefresh;

    @NonNull
    public final LinearLayout listElse;

    @NonNull
    public final LinearLayout listInputs;

    @NonNull
    public final LinearLayout listThen;

    /**
     * Wraps the view with id manual, built by ItemLogicManualBinding.bind, so the child views of
     * that section are reached through this object rather than through the root.
     */
    @NonNull
    public final ItemLogicManualBinding manual;

    @NonNull
    public final NestedScrollView scroller;

    @NonNull
    public final GateSymbolView symbol;

    @NonNull
    public final TextView textElseError;

    @NonNull
    public final TextView textHighError;

    @NonNull
    public final TextView textIssues;

    @NonNull
    public final TextView textKind;

    @NonNull
    public final TextView textLowError;

    @NonNull
    public final TextView textMeaning;

    @NonNull
    public final TextView textPresetError;

    @NonNull
    public final TextView textThenError;

    @NonNull
    public final TextView textTime1Error;

    @NonNull
    public final TextView textTime2Error;

    @NonNull
    public final TextView textValueOutputError;

    @NonNull
    public final TextView textValueSection;

    /**
     * First of five ItemLogicValueBinding fields. They share one type, but each is built from a
     * different view found under the root: valueHigh, valueLow, valuePreset, valueTime1 and
     * valueTime2.
     */
    @NonNull
    public final ItemLogicValueBinding valueHigh;

    @NonNull
    public final ItemLogicValueBinding valueLow;

    @NonNull
    public final ItemLogicValueBinding valuePreset;

    @NonNull
    public final ItemLogicValueBinding valueTime1;

    @NonNull
    public final ItemLogicValueBinding valueTime2;

    private SheetStateBlockBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton buttonAddElse, @NonNull MaterialButton buttonAddPair,
            @NonNull MaterialButton buttonAddThen, @NonNull MaterialButton buttonCancel,
            @NonNull MaterialButton buttonSave, @NonNull MaterialButton buttonValueOutput,
            @NonNull TimerDiagramView diagram, @NonNull LinearLayout groupLimits,
            @NonNull LinearLayout groupPair, @NonNull LinearLayout groupPreset,
            @NonNull LinearLayout groupTime2, @NonNull LinearLayout groupTimer,
            @NonNull LinearLayout groupTimes, @NonNull LinearLayout groupValueOutput,
            @NonNull MaterialAutoCompleteTextView inputDirection,
            @NonNull TextInputEditText inputName, @NonNull MaterialAutoCompleteTextView inputNoData,
            @NonNull TextInputEditText inputRefresh,
            @NonNull MaterialAutoCompleteTextView inputTimerType,
            @NonNull TextInputLayout layoutDirection, @NonNull TextInputLayout layoutName,
            @NonNull TextInputLayout layoutRefresh, @NonNull LinearLayout listElse,
            @NonNull LinearLayout listInputs, @NonNull LinearLayout listThen,
            @NonNull ItemLogicManualBinding manual, @NonNull NestedScrollView scroller,
            @NonNull GateSymbolView symbol, @NonNull TextView textElseError,
            @NonNull TextView textHighError, @NonNull TextView textIssues, @NonNull TextView textKind,
            @NonNull TextView textLowError, @NonNull TextView textMeaning,
            @NonNull TextView textPresetError, @NonNull TextView textThenError,
            @NonNull TextView textTime1Error, @NonNull TextView textTime2Error,
            @NonNull TextView textValueOutputError, @NonNull TextView textValueSection,
            @NonNull ItemLogicValueBinding valueHigh, @NonNull ItemLogicValueBinding valueLow,
            @NonNull ItemLogicValueBinding valuePreset, @NonNull ItemLogicValueBinding valueTime1,
            @NonNull ItemLogicValueBinding valueTime2) {
        // Plain field copies with no checks, because bind has already rejected any null view
        // before getting here.
        this.rootView = rootView;
        this.buttonAddElse = buttonAddElse;
        this.buttonAddPair = buttonAddPair;
        this.buttonAddThen = buttonAddThen;
        this.buttonCancel = buttonCancel;
        this.buttonSave = buttonSave;
        this.buttonValueOutput = buttonValueOutput;
        this.diagram = diagram;
        this.groupLimits = groupLimits;
        this.groupPair = groupPair;
        this.groupPreset = groupPreset;
        this.groupTime2 = groupTime2;
        this.groupTimer = groupTimer;
        this.groupTimes = groupTimes;
        this.groupValueOutput = groupValueOutput;
        this.inputDirection = inputDirection;
        this.inputName = inputName;
        this.inputNoData = inputNoData;
        this.inputRefresh = inputRefresh;
        this.inputTimerType = inputTimerType;
        this.layoutDirection = layoutDirection;
        this.layoutName = layoutName;
        this.layoutRefresh = layoutRefresh;
        this.listElse = listElse;
        this.listInputs = listInputs;
        this.listThen = listThen;
        this.manual = manual;
        this.scroller = scroller;
        this.symbol = symbol;
        this.textElseError = textElseError;
        this.textHighError = textHighError;
        this.textIssues = textIssues;
        this.textKind = textKind;
        this.textLowError = textLowError;
        this.textMeaning = textMeaning;
        this.textPresetError = textPresetError;
        this.textThenError = textThenError;
        this.textTime1Error = textTime1Error;
        this.textTime2Error = textTime2Error;
        this.textValueOutputError = textValueOutputError;
        this.textValueSection = textValueSection;
        this.valueHigh = valueHigh;
        this.valueLow = valueLow;
        this.valuePreset = valuePreset;
        this.valueTime1 = valueTime1;
        this.valueTime2 = valueTime2;
    }

    /**
     * Returns the same view that bind received, typed as LinearLayout. This is the object to add
     * to a container, since every other field sits inside it.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root's layout_ attributes from the XML are
     * not turned into LayoutParams; whoever later adds the root supplies them.
     */
    @NonNull
    public static SheetStateBlockBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, since the root is added to it with
     * addView. When it is false, parent may be null and only shapes the root's LayoutParams.
     */
    @NonNull
    public static SheetStateBlockBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false here so that LayoutInflater returns the layout root itself rather
        // than the parent, which is what bind expects. Passing the parent still lets the inflater
        // build LayoutParams that match the parent's type.
        View root = inflater.inflate(R.layout.sheet_state_block, parent, false);
        if (attachToParent) {
            // The root is attached before bind runs, so if bind then throws, the root stays added
            // to parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Walks the ids in a fixed order and stops at the first lookup that returns null. For example,
     * if the layout had every view up to textIssues but lacked textIssues, the break leaves id
     * equal to R.id.textIssues. The thrown message then ends with that id's full resource name,
     * even if later views were missing too.
     */
    @NonNull
    public static SheetStateBlockBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id still set, for the error below.
        int id;
        // The labelled block ends only by return or by break, so falling out of it always means a
        // lookup failed.
        missingId: {
            // Each step sets id before its lookup so the message after the block can name the
            // failing view. Moving the assignment below the null check would report the previous
            // id instead.
            id = R.id.buttonAddElse;
            // findChildViewById searches below rootView, and its generic result is cast to the
            // declared local type. A view with this id but a different class therefore raises
            // ClassCastException here rather than returning null.
            MaterialButton buttonAddElse = ViewBindings.findChildViewById(rootView, id);
            if (buttonAddElse == null) {
                break missingId;
            }

            id = R.id.buttonAddPair;
            MaterialButton buttonAddPair = ViewBindings.findChildViewById(rootView, id);
            if (buttonAddPair == null) {
                break missingId;
            }

            id = R.id.buttonAddThen;
            MaterialButton buttonAddThen = ViewBindings.findChildViewById(rootView, id);
            if (buttonAddThen == null) {
                break missingId;
            }

            id = R.id.buttonCancel;
            MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.buttonSave;
            MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
            if (buttonSave == null) {
                break missingId;
            }

            id = R.id.buttonValueOutput;
            MaterialButton buttonValueOutput = ViewBindings.findChildViewById(rootView, id);
            if (buttonValueOutput == null) {
                break missingId;
            }

            id = R.id.diagram;
            // Custom view classes are found the same way; this code checks only that they are
            // present and that they have the declared class.
            TimerDiagramView diagram = ViewBindings.findChildViewById(rootView, id);
            if (diagram == null) {
                break missingId;
            }

            id = R.id.groupLimits;
            LinearLayout groupLimits = ViewBindings.findChildViewById(rootView, id);
            if (groupLimits == null) {
                break missingId;
            }

            id = R.id.groupPair;
            LinearLayout groupPair = ViewBindings.findChildViewById(rootView, id);
            if (groupPair == null) {
                break missingId;
            }

            id = R.id.groupPreset;
            LinearLayout groupPreset = ViewBindings.findChildViewById(rootView, id);
            if (groupPreset == null) {
                break missingId;
            }

            id = R.id.groupTime2;
            LinearLayout groupTime2 = ViewBindings.findChildViewById(rootView, id);
            if (groupTime2 == null) {
                break missingId;
            }

            id = R.id.groupTimer;
            LinearLayout groupTimer = ViewBindings.findChildViewById(rootView, id);
            if (groupTimer == null) {
                break missingId;
            }

            id = R.id.groupTimes;
            LinearLayout groupTimes = ViewBindings.findChildViewById(rootView, id);
            if (groupTimes == null) {
                break missingId;
            }

            id = R.id.groupValueOutput;
            LinearLayout groupValueOutput = ViewBindings.findChildViewById(rootView, id);
            if (groupValueOutput == null) {
                break missingId;
            }

            id = R.id.inputDirection;
            MaterialAutoCompleteTextView inputDirection = ViewBindings.findChildViewById(rootView, id);
            if (inputDirection == null) {
                break missingId;
            }

            id = R.id.inputName;
            TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
            if (inputName == null) {
                break missingId;
            }

            id = R.id.inputNoData;
            MaterialAutoCompleteTextView inputNoData = ViewBindings.findChildViewById(rootView, id);
            if (inputNoData == null) {
                break missingId;
            }

            id = R.id.inputRefresh;
            TextInputEditText inputRefresh = ViewBindings.findChildViewById(rootView, id);
            if (inputRefresh == null) {
                break missingId;
            }

            id = R.id.inputTimerType;
            MaterialAutoCompleteTextView inputTimerType = ViewBindings.findChildViewById(rootView, id);
            if (inputTimerType == null) {
                break missingId;
            }

            id = R.id.layoutDirection;
            TextInputLayout layoutDirection = ViewBindings.findChildViewById(rootView, id);
            if (layoutDirection == null) {
                break missingId;
            }

            id = R.id.layoutName;
            TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
            if (layoutName == null) {
                break missingId;
            }

            id = R.id.layoutRefresh;
            TextInputLayout layoutRefresh = ViewBindings.findChildViewById(rootView, id);
            if (layoutRefresh == null) {
                break missingId;
            }

            id = R.id.listElse;
            LinearLayout listElse = ViewBindings.findChildViewById(rootView, id);
            if (listElse == null) {
                break missingId;
            }

            id = R.id.listInputs;
            LinearLayout listInputs = ViewBindings.findChildViewById(rootView, id);
            if (listInputs == null) {
                break missingId;
            }

            id = R.id.listThen;
            LinearLayout listThen = ViewBindings.findChildViewById(rootView, id);
            if (listThen == null) {
                break missingId;
            }

            id = R.id.manual;
            // Looked up as a plain View because only the nested binding below needs it. A null
            // here breaks out like any other missing view.
            View manual = ViewBindings.findChildViewById(rootView, id);
            if (manual == null) {
                break missingId;
            }
            // The nested binding is built as soon as its view is found, before the remaining
            // lookups run. So it is created even when a later id turns out to be missing.
            ItemLogicManualBinding binding_manual = ItemLogicManualBinding.bind(manual);

            id = R.id.scroller;
            NestedScrollView scroller = ViewBindings.findChildViewById(rootView, id);
            if (scroller == null) {
                break missingId;
            }

            id = R.id.symbol;
            GateSymbolView symbol = ViewBindings.findChildViewById(rootView, id);
            if (symbol == null) {
                break missingId;
            }

            id = R.id.textElseError;
            TextView textElseError = ViewBindings.findChildViewById(rootView, id);
            if (textElseError == null) {
                break missingId;
            }

            id = R.id.textHighError;
            TextView textHighError = ViewBindings.findChildViewById(rootView, id);
            if (textHighError == null) {
                break missingId;
            }

            id = R.id.textIssues;
            TextView textIssues = ViewBindings.findChildViewById(rootView, id);
            if (textIssues == null) {
                break missingId;
            }

            id = R.id.textKind;
            TextView textKind = ViewBindings.findChildViewById(rootView, id);
            if (textKind == null) {
                break missingId;
            }

            id = R.id.textLowError;
            TextView textLowError = ViewBindings.findChildViewById(rootView, id);
            if (textLowError == null) {
                break missingId;
            }

            id = R.id.textMeaning;
            TextView textMeaning = ViewBindings.findChildViewById(rootView, id);
            if (textMeaning == null) {
                break missingId;
            }

            id = R.id.textPresetError;
            TextView textPresetError = ViewBindings.findChildViewById(rootView, id);
            if (textPresetError == null) {
                break missingId;
            }

            id = R.id.textThenError;
            TextView textThenError = ViewBindings.findChildViewById(rootView, id);
            if (textThenError == null) {
                break missingId;
            }

            id = R.id.textTime1Error;
            TextView textTime1Error = ViewBindings.findChildViewById(rootView, id);
            if (textTime1Error == null) {
                break missingId;
            }

            id = R.id.textTime2Error;
            TextView textTime2Error = ViewBindings.findChildViewById(rootView, id);
            if (textTime2Error == null) {
                break missingId;
            }

            id = R.id.textValueOutputError;
            TextView textValueOutputError = ViewBindings.findChildViewById(rootView, id);
            if (textValueOutputError == null) {
                break missingId;
            }

            id = R.id.textValueSection;
            TextView textValueSection = ViewBindings.findChildViewById(rootView, id);
            if (textValueSection == null) {
                break missingId;
            }

            // Five included value rows follow, in the same order as the fields. Each is found as a
            // plain View and then wrapped in its own ItemLogicValueBinding.
            id = R.id.valueHigh;
            View valueHigh = ViewBindings.findChildViewById(rootView, id);
            if (valueHigh == null) {
                break missingId;
            }
            ItemLogicValueBinding binding_valueHigh = ItemLogicValueBinding.bind(valueHigh);

            id = R.id.valueLow;
            View valueLow = ViewBindings.findChildViewById(rootView, id);
            if (valueLow == null) {
                break missingId;
            }
            ItemLogicValueBinding binding_valueLow = ItemLogicValueBinding.bind(valueLow);

            id = R.id.valuePreset;
            View valuePreset = ViewBindings.findChildViewById(rootView, id);
            if (valuePreset == null) {
                break missingId;
            }
            ItemLogicValueBinding binding_valuePreset = ItemLogicValueBinding.bind(valuePreset);

            id = R.id.valueTime1;
            View valueTime1 = ViewBindings.findChildViewById(rootView, id);
            if (valueTime1 == null) {
                break missingId;
            }
            ItemLogicValueBinding binding_valueTime1 = ItemLogicValueBinding.bind(valueTime1);

            id = R.id.valueTime2;
            View valueTime2 = ViewBindings.findChildViewById(rootView, id);
            if (valueTime2 == null) {
                break missingId;
            }
            // Last wrap. Reaching the next statement means every local above is non-null.
            ItemLogicValueBinding binding_valueTime2 = ItemLogicValueBinding.bind(valueTime2);

            // Reached only when all lookups succeeded. The arguments follow the constructor's
            // parameter order exactly, and the cast of the root to LinearLayout is the last step
            // here that can fail.
            return new SheetStateBlockBinding((LinearLayout) rootView, buttonAddElse, buttonAddPair,
                buttonAddThen, buttonCancel, buttonSave, buttonValueOutput, diagram, groupLimits,
                groupPair, groupPreset, groupTime2, groupTimer, groupTimes, groupValueOutput,
                inputDirection, inputName, inputNoData, inputRefresh, inputTimerType, layoutDirection,
                layoutName, layoutRefresh, listElse, listInputs, listThen, binding_manual, scroller,
                symbol, textElseError, textHighError, textIssues, textKind, textLowError, textMeaning,
                textPresetError, textThenError, textTime1Error, textTime2Error, textValueOutputError,
                textValueSection, binding_valueHigh, binding_valueLow, binding_valuePreset,
                binding_valueTime1, binding_valueTime2);
        }
        // Reached only through a break, so id holds the id whose lookup returned null.
        // getResourceName turns that id into a readable package:type/name string for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws rather than returning null, so the @NonNull return holds for every caller.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
