/*
 * Holds typed references to the views of the sheet_widget_settings layout, so callers can reach
 * its buttons, inputs, switches, images and containers without their own lookups. An instance
 * comes from inflate, which inflates the layout and can attach it to a parent, or from bind when
 * the tree is already inflated; both routes end in bind. bind looks up each required id beneath
 * the root in a fixed order, stops at the first absent one and throws, and otherwise passes every
 * view to the private constructor, which stores them in final public fields. The groupPicture part
 * is wrapped in its own SheetWidgetPictureBinding rather than kept as a plain view. Beyond those
 * fields and the root returned by getRoot, an instance holds no state and changes nothing on the
 * views it finds.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynonex.modbusclient.R;

public final class SheetWidgetSettingsBinding implements ViewBinding {
  /**
   * The view bind started from, cast to LinearLayout. It is the object getRoot returns and the
   * ancestor under which every other view field was found; it is private, so callers reach it only
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each MaterialButton field from here on holds the view bind found under the id of the same
   * name. The fields are final and assigned once in the constructor, so a binding never changes
   * which views it points at; a tree inflated again needs a new binding for its new views.
   */
  @NonNull
  public final MaterialButton buttonAction;

  @NonNull
  public final MaterialButton buttonAddSeries;

  @NonNull
  public final MaterialButton buttonBackgroundColor;

  @NonNull
  public final MaterialButton buttonBodyColor;

  @NonNull
  public final MaterialButton buttonBorderColor;

  @NonNull
  public final MaterialButton buttonCancel;

  @NonNull
  public final MaterialButton buttonEditItems;

  @NonNull
  public final MaterialButton buttonGridColor;

  @NonNull
  public final MaterialButton buttonNeedleColor;

  @NonNull
  public final MaterialButton buttonOffColor;

  @NonNull
  public final MaterialButton buttonOffImage;

  @NonNull
  public final MaterialButton buttonOnColor;

  @NonNull
  public final MaterialButton buttonOnImage;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final MaterialButton buttonTextColor;

  @NonNull
  public final MaterialButton buttonTrendPeriod;

  @NonNull
  public final MaterialButton buttonZoneHighColor;

  @NonNull
  public final MaterialButton buttonZoneLowColor;

  @NonNull
  public final MaterialButton buttonZoneNormalColor;

  /**
   * The group fields typed LinearLayout are whole containers rather than single inputs. bind only
   * checks that a LinearLayout with each id exists under the root and does not look at what the
   * container holds or how many children it has.
   */
  @NonNull
  public final LinearLayout groupAction;

  @NonNull
  public final LinearLayout groupBox;

  @NonNull
  public final LinearLayout groupChart;

  @NonNull
  public final LinearLayout groupFont;

  @NonNull
  public final LinearLayout groupFormat;

  @NonNull
  public final LinearLayout groupImages;

  @NonNull
  public final LinearLayout groupItems;

  @NonNull
  public final LinearLayout groupLink;

  /**
   * Unlike every other field, groupPicture holds a SheetWidgetPictureBinding, not a view. bind
   * finds the view with id groupPicture as a plain View and hands it to
   * SheetWidgetPictureBinding.bind, so the views inside that part are reached through this nested
   * binding.
   */
  @NonNull
  public final SheetWidgetPictureBinding groupPicture;

  @NonNull
  public final LinearLayout groupScale;

  @NonNull
  public final LinearLayout groupShape;

  @NonNull
  public final LinearLayout groupStates;

  @NonNull
  public final LinearLayout groupZoneColors;

  /**
   * hintSliderWrite and iconKind are found like every other field: bind locates a TextView and an
   * ImageView under their ids and sets no text or image on them, so they show what the layout
   * resource declares until a caller changes them.
   */
  @NonNull
  public final TextView hintSliderWrite;

  @NonNull
  public final ImageView iconKind;

  /**
   * Input fields come in two view classes, MaterialAutoCompleteTextView and TextInputEditText,
   * fixed by each field's declared type. If the layout gave one of these ids to a view of an
   * unrelated class, the assignment in bind would throw ClassCastException for that id instead of
   * the NullPointerException used for absent views.
   */
  @NonNull
  public final MaterialAutoCompleteTextView inputBehaviour;

  @NonNull
  public final MaterialAutoCompleteTextView inputBitIndex;

  @NonNull
  public final TextInputEditText inputBorderWidth;

  @NonNull
  public final MaterialAutoCompleteTextView inputDataType;

  @NonNull
  public final MaterialAutoCompleteTextView inputDecimals;

  @NonNull
  public final TextInputEditText inputDigits;

  @NonNull
  public final TextInputEditText inputDivisions;

  /**
   * inputFont has no matching layout field, and neither do inputFontStyle, inputScaleMode,
   * inputServer, inputShapeKind, inputShapeMode, inputShapeRotation, inputStatePosition and
   * inputTextAlign. Code that needs the wrapper around one of these inputs gets no reference to it
   * from this binding.
   */
  @NonNull
  public final MaterialAutoCompleteTextView inputFont;

  @NonNull
  public final MaterialAutoCompleteTextView inputFontSize;

  @NonNull
  public final MaterialAutoCompleteTextView inputFontStyle;

  @NonNull
  public final MaterialAutoCompleteTextView inputFunction;

  @NonNull
  public final TextInputEditText inputHeight;

  @NonNull
  public final MaterialAutoCompleteTextView inputInstrumentStyle;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputNormalHigh;

  @NonNull
  public final TextInputEditText inputNormalLow;

  @NonNull
  public final TextInputEditText inputOffText;

  @NonNull
  public final TextInputEditText inputOffset;

  @NonNull
  public final TextInputEditText inputOnText;

  @NonNull
  public final TextInputEditText inputRegisterAddress;

  @NonNull
  public final TextInputEditText inputScale;

  @NonNull
  public final TextInputEditText inputScaleMax;

  @NonNull
  public final TextInputEditText inputScaleMin;

  @NonNull
  public final MaterialAutoCompleteTextView inputScaleMode;

  @NonNull
  public final MaterialAutoCompleteTextView inputServer;

  @NonNull
  public final MaterialAutoCompleteTextView inputShapeKind;

  @NonNull
  public final MaterialAutoCompleteTextView inputShapeMode;

  @NonNull
  public final MaterialAutoCompleteTextView inputShapeRotation;

  @NonNull
  public final TextInputEditText inputSlaveId;

  @NonNull
  public final MaterialAutoCompleteTextView inputSliderWrite;

  @NonNull
  public final MaterialAutoCompleteTextView inputStatePosition;

  @NonNull
  public final TextInputEditText inputTag;

  @NonNull
  public final MaterialAutoCompleteTextView inputTargetPage;

  @NonNull
  public final TextInputEditText inputText;

  @NonNull
  public final MaterialAutoCompleteTextView inputTextAlign;

  @NonNull
  public final TextInputEditText inputTextLength;

  @NonNull
  public final TextInputEditText inputWidth;

  @NonNull
  public final TextInputEditText inputX;

  @NonNull
  public final TextInputEditText inputY;

  /**
   * The TextInputLayout fields are looked up on their own ids, independently of the input fields.
   * bind does not check that any input sits inside the layout whose name matches it, so the
   * pairing by name holds only as far as the layout resource keeps it.
   */
  @NonNull
  public final TextInputLayout layoutBehaviour;

  @NonNull
  public final TextInputLayout layoutBitIndex;

  @NonNull
  public final TextInputLayout layoutBorderWidth;

  @NonNull
  public final TextInputLayout layoutDataType;

  @NonNull
  public final TextInputLayout layoutDecimals;

  @NonNull
  public final TextInputLayout layoutDigits;

  @NonNull
  public final TextInputLayout layoutDivisions;

  @NonNull
  public final TextInputLayout layoutFontSize;

  @NonNull
  public final TextInputLayout layoutFunction;

  @NonNull
  public final TextInputLayout layoutHeight;

  @NonNull
  public final TextInputLayout layoutInstrumentStyle;

  @NonNull
  public final TextInputLayout layoutName;

  @NonNull
  public final TextInputLayout layoutNormalHigh;

  @NonNull
  public final TextInputLayout layoutNormalLow;

  @NonNull
  public final TextInputLayout layoutOffText;

  @NonNull
  public final TextInputLayout layoutOffset;

  @NonNull
  public final TextInputLayout layoutOnText;

  @NonNull
  public final TextInputLayout layoutRegisterAddress;

  @NonNull
  public final TextInputLayout layoutScale;

  @NonNull
  public final TextInputLayout layoutScaleMax;

  @NonNull
  public final TextInputLayout layoutScaleMin;

  @NonNull
  public final TextInputLayout layoutSlaveId;

  @NonNull
  public final TextInputLayout layoutSliderWrite;

  @NonNull
  public final TextInputLayout layoutTag;

  @NonNull
  public final TextInputLayout layoutTargetPage;

  @NonNull
  public final TextInputLayout layoutText;

  @NonNull
  public final TextInputLayout layoutTextLength;

  @NonNull
  public final TextInputLayout layoutWidth;

  @NonNull
  public final TextInputLayout layoutX;

  @NonNull
  public final TextInputLayout layoutY;

  /**
   * listSeries is typed LinearLayout like the groups. bind requires it to exist but asserts
   * nothing about its children, so an empty container passes.
   */
  @NonNull
  public final LinearLayout listSeries;

  /**
   * The two preview ImageView fields receive no image from bind; what they display at first comes
   * from the layout resource alone.
   */
  @NonNull
  public final ImageView previewOffImage;

  @NonNull
  public final ImageView previewOnImage;

  @NonNull
  public final LinearLayout rowNormalBand;

  /**
   * The MaterialSwitch fields carry whatever checked state the layout resource gives them. bind
   * reads and changes no state on any view, so callers must set values after binding.
   */
  @NonNull
  public final MaterialSwitch switchEnabled;

  @NonNull
  public final MaterialSwitch switchShowGrid;

  @NonNull
  public final MaterialSwitch switchShowLegend;

  @NonNull
  public final MaterialSwitch switchShowValues;

  /**
   * The TextView fields end the lookup order; textWindowHint is the last id checked, so a binding
   * is only returned once it and every id before it have been found.
   */
  @NonNull
  public final TextView textAccessHint;

  @NonNull
  public final TextView textKind;

  @NonNull
  public final TextView textScaleHint;

  @NonNull
  public final TextView textShapeHint;

  @NonNull
  public final TextView textWindowHint;

  private SheetWidgetSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonAction, @NonNull MaterialButton buttonAddSeries,
      @NonNull MaterialButton buttonBackgroundColor, @NonNull MaterialButton buttonBodyColor,
      @NonNull MaterialButton buttonBorderColor, @NonNull MaterialButton buttonCancel,
      @NonNull MaterialButton buttonEditItems, @NonNull MaterialButton buttonGridColor,
      @NonNull MaterialButton buttonNeedleColor, @NonNull MaterialButton buttonOffColor,
      @NonNull MaterialButton buttonOffImage, @NonNull MaterialButton buttonOnColor,
      @NonNull MaterialButton buttonOnImage, @NonNull MaterialButton buttonSave,
      @NonNull MaterialButton buttonTextColor, @NonNull MaterialButton buttonTrendPeriod,
      @NonNull MaterialButton buttonZoneHighColor, @NonNull MaterialButton buttonZoneLowColor,
      @NonNull MaterialButton buttonZoneNormalColor, @NonNull LinearLayout groupAction,
      @NonNull LinearLayout groupBox, @NonNull LinearLayout groupChart,
      @NonNull LinearLayout groupFont, @NonNull LinearLayout groupFormat,
      @NonNull LinearLayout groupImages, @NonNull LinearLayout groupItems,
      @NonNull LinearLayout groupLink, @NonNull SheetWidgetPictureBinding groupPicture,
      @NonNull LinearLayout groupScale, @NonNull LinearLayout groupShape,
      @NonNull LinearLayout groupStates, @NonNull LinearLayout groupZoneColors,
      @NonNull TextView hintSliderWrite, @NonNull ImageView iconKind,
      @NonNull MaterialAutoCompleteTextView inputBehaviour,
      @NonNull MaterialAutoCompleteTextView inputBitIndex,
      @NonNull TextInputEditText inputBorderWidth,
      @NonNull MaterialAutoCompleteTextView inputDataType,
      @NonNull MaterialAutoCompleteTextView inputDecimals, @NonNull TextInputEditText inputDigits,
      @NonNull TextInputEditText inputDivisions, @NonNull MaterialAutoCompleteTextView inputFont,
      @NonNull MaterialAutoCompleteTextView inputFontSize,
      @NonNull MaterialAutoCompleteTextView inputFontStyle,
      @NonNull MaterialAutoCompleteTextView inputFunction, @NonNull TextInputEditText inputHeight,
      @NonNull MaterialAutoCompleteTextView inputInstrumentStyle,
      @NonNull TextInputEditText inputName, @NonNull TextInputEditText inputNormalHigh,
      @NonNull TextInputEditText inputNormalLow, @NonNull TextInputEditText inputOffText,
      @NonNull TextInputEditText inputOffset, @NonNull TextInputEditText inputOnText,
      @NonNull TextInputEditText inputRegisterAddress, @NonNull TextInputEditText inputScale,
      @NonNull TextInputEditText inputScaleMax, @NonNull TextInputEditText inputScaleMin,
      @NonNull MaterialAutoCompleteTextView inputScaleMode,
      @NonNull MaterialAutoCompleteTextView inputServer,
      @NonNull MaterialAutoCompleteTextView inputShapeKind,
      @NonNull MaterialAutoCompleteTextView inputShapeMode,
      @NonNull MaterialAutoCompleteTextView inputShapeRotation,
      @NonNull TextInputEditText inputSlaveId,
      @NonNull MaterialAutoCompleteTextView inputSliderWrite,
      @NonNull MaterialAutoCompleteTextView inputStatePosition, @NonNull TextInputEditText inputTag,
      @NonNull MaterialAutoCompleteTextView inputTargetPage, @NonNull TextInputEditText inputText,
      @NonNull MaterialAutoCompleteTextView inputTextAlign,
      @NonNull TextInputEditText inputTextLength, @NonNull TextInputEditText inputWidth,
      @NonNull TextInputEditText inputX, @NonNull TextInputEditText inputY,
      @NonNull TextInputLayout layoutBehaviour, @NonNull TextInputLayout layoutBitIndex,
      @NonNull TextInputLayout layoutBorderWidth, @NonNull TextInputLayout layoutDataType,
      @NonNull TextInputLayout layoutDecimals, @NonNull TextInputLayout layoutDigits,
      @NonNull TextInputLayout layoutDivisions, @NonNull TextInputLayout layoutFontSize,
      @NonNull TextInputLayout layoutFunction, @NonNull TextInputLayout layoutHeight,
      @NonNull TextInputLayout layoutInstrumentStyle, @NonNull TextInputLayout layoutName,
      @NonNull TextInputLayout layoutNormalHigh, @NonNull TextInputLayout layoutNormalLow,
      @NonNull TextInputLayout layoutOffText, @NonNull TextInputLayout layoutOffset,
      @NonNull TextInputLayout layoutOnText, @NonNull TextInputLayout layoutRegisterAddress,
      @NonNull TextInputLayout layoutScale, @NonNull TextInputLayout layoutScaleMax,
      @NonNull TextInputLayout layoutScaleMin, @NonNull TextInputLayout layoutSlaveId,
      @NonNull TextInputLayout layoutSliderWrite, @NonNull TextInputLayout layoutTag,
      @NonNull TextInputLayout layoutTargetPage, @NonNull TextInputLayout layoutText,
      @NonNull TextInputLayout layoutTextLength, @NonNull TextInputLayout layoutWidth,
      @NonNull TextInputLayout layoutX, @NonNull TextInputLayout layoutY,
      @NonNull LinearLayout listSeries, @NonNull ImageView previewOffImage,
      @NonNull ImageView previewOnImage, @NonNull LinearLayout rowNormalBand,
      @NonNull MaterialSwitch switchEnabled, @NonNull MaterialSwitch switchShowGrid,
      @NonNull MaterialSwitch switchShowLegend, @NonNull MaterialSwitch switchShowValues,
      @NonNull TextView textAccessHint, @NonNull TextView textKind,
      @NonNull TextView textScaleHint, @NonNull TextView textShapeHint,
      @NonNull TextView textWindowHint) {
    // rootView is stored apart from the public fields and exposed only through getRoot; it is the
    // same object bind searched, already cast to LinearLayout before this call.
    this.rootView = rootView;
    // Each following line copies one argument into the field of the same name. Because the fields
    // are final, this constructor is the only place they are set; adding a view to the binding
    // means adding a field, a parameter, an assignment here, a lookup in bind and an argument in
    // bind's constructor call, all in matching positions.
    this.buttonAction = buttonAction;
    this.buttonAddSeries = buttonAddSeries;
    this.buttonBackgroundColor = buttonBackgroundColor;
    this.buttonBodyColor = buttonBodyColor;
    this.buttonBorderColor = buttonBorderColor;
    this.buttonCancel = buttonCancel;
    this.buttonEditItems = buttonEditItems;
    this.buttonGridColor = buttonGridColor;
    this.buttonNeedleColor = buttonNeedleColor;
    this.buttonOffColor = buttonOffColor;
    this.buttonOffImage = buttonOffImage;
    this.buttonOnColor = buttonOnColor;
    this.buttonOnImage = buttonOnImage;
    this.buttonSave = buttonSave;
    this.buttonTextColor = buttonTextColor;
    this.buttonTrendPeriod = buttonTrendPeriod;
    this.buttonZoneHighColor = buttonZoneHighColor;
    this.buttonZoneLowColor = buttonZoneLowColor;
    this.buttonZoneNormalColor = buttonZoneNormalColor;
    this.groupAction = groupAction;
    this.groupBox = groupBox;
    this.groupChart = groupChart;
    this.groupFont = groupFont;
    this.groupFormat = groupFormat;
    this.groupImages = groupImages;
    this.groupItems = groupItems;
    this.groupLink = groupLink;
    // groupPicture receives the nested binding built in bind, not the raw View found there, so
    // this binding keeps no separate reference to the groupPicture view itself.
    this.groupPicture = groupPicture;
    this.groupScale = groupScale;
    this.groupShape = groupShape;
    this.groupStates = groupStates;
    this.groupZoneColors = groupZoneColors;
    this.hintSliderWrite = hintSliderWrite;
    this.iconKind = iconKind;
    this.inputBehaviour = inputBehaviour;
    this.inputBitIndex = inputBitIndex;
    this.inputBorderWidth = inputBorderWidth;
    this.inputDataType = inputDataType;
    this.inputDecimals = inputDecimals;
    this.inputDigits = inputDigits;
    this.inputDivisions = inputDivisions;
    this.inputFont = inputFont;
    this.inputFontSize = inputFontSize;
    this.inputFontStyle = inputFontStyle;
    this.inputFunction = inputFunction;
    this.inputHeight = inputHeight;
    this.inputInstrumentStyle = inputInstrumentStyle;
    this.inputName = inputName;
    this.inputNormalHigh = inputNormalHigh;
    this.inputNormalLow = inputNormalLow;
    this.inputOffText = inputOffText;
    this.inputOffset = inputOffset;
    this.inputOnText = inputOnText;
    this.inputRegisterAddress = inputRegisterAddress;
    this.inputScale = inputScale;
    this.inputScaleMax = inputScaleMax;
    this.inputScaleMin = inputScaleMin;
    this.inputScaleMode = inputScaleMode;
    this.inputServer = inputServer;
    this.inputShapeKind = inputShapeKind;
    this.inputShapeMode = inputShapeMode;
    this.inputShapeRotation = inputShapeRotation;
    this.inputSlaveId = inputSlaveId;
    this.inputSliderWrite = inputSliderWrite;
    this.inputStatePosition = inputStatePosition;
    this.inputTag = inputTag;
    this.inputTargetPage = inputTargetPage;
    this.inputText = inputText;
    this.inputTextAlign = inputTextAlign;
    this.inputTextLength = inputTextLength;
    this.inputWidth = inputWidth;
    this.inputX = inputX;
    this.inputY = inputY;
    this.layoutBehaviour = layoutBehaviour;
    this.layoutBitIndex = layoutBitIndex;
    this.layoutBorderWidth = layoutBorderWidth;
    this.layoutDataType = layoutDataType;
    this.layoutDecimals = layoutDecimals;
    this.layoutDigits = layoutDigits;
    this.layoutDivisions = layoutDivisions;
    this.layoutFontSize = layoutFontSize;
    this.layoutFunction = layoutFunction;
    this.layoutHeight = layoutHeight;
    this.layoutInstrumentStyle = layoutInstrumentStyle;
    this.layoutName = layoutName;
    this.layoutNormalHigh = layoutNormalHigh;
    this.layoutNormalLow = layoutNormalLow;
    this.layoutOffText = layoutOffText;
    this.layoutOffset = layoutOffset;
    this.layoutOnText = layoutOnText;
    this.layoutRegisterAddress = layoutRegisterAddress;
    this.layoutScale = layoutScale;
    this.layoutScaleMax = layoutScaleMax;
    this.layoutScaleMin = layoutScaleMin;
    this.layoutSlaveId = layoutSlaveId;
    this.layoutSliderWrite = layoutSliderWrite;
    this.layoutTag = layoutTag;
    this.layoutTargetPage = layoutTargetPage;
    this.layoutText = layoutText;
    this.layoutTextLength = layoutTextLength;
    this.layoutWidth = layoutWidth;
    this.layoutX = layoutX;
    this.layoutY = layoutY;
    this.listSeries = listSeries;
    this.previewOffImage = previewOffImage;
    this.previewOnImage = previewOnImage;
    this.rowNormalBand = rowNormalBand;
    this.switchEnabled = switchEnabled;
    this.switchShowGrid = switchShowGrid;
    this.switchShowLegend = switchShowLegend;
    this.switchShowValues = switchShowValues;
    this.textAccessHint = textAccessHint;
    this.textKind = textKind;
    this.textScaleHint = textScaleHint;
    this.textShapeHint = textShapeHint;
    this.textWindowHint = textWindowHint;
  }

  /**
   * Narrows the ViewBinding return type from View to LinearLayout, so callers can use LinearLayout
   * methods on the root without a cast. The result is the object that was passed to bind, never a
   * parent it was later attached to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment. With a null parent, LayoutInflater
   * builds no LayoutParams for the root, so the root's own layout_ attributes are not applied; a
   * container that adds the view later uses params it is given or its defaults.
   */
  @NonNull
  public static SheetWidgetSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing attachToParent as false means the null parent is never dereferenced on this path.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it in one call. parent may be null only when attachToParent is
   * false: with true, parent.addView is called, and a null parent fails there with
   * NullPointerException before any binding is built.
   */
  @NonNull
  public static SheetWidgetSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so LayoutInflater can create LayoutParams for the root, and attachment
    // is always false here. Had true been passed, LayoutInflater would return parent instead of
    // the inflated root, and bind would then search from parent and cast parent to LinearLayout.
    View root = inflater.inflate(R.layout.sheet_widget_settings, parent, false);
    // Attachment is done by hand after inflation so that root stays the inflated view. The view is
    // added to parent before bind runs, so if bind throws, root remains attached to parent and no
    // binding is returned.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind both checks the inflated tree and builds the instance; inflate adds no validation of
    // its own.
    return bind(root);
  }

  /**
   * Builds a binding from an already inflated tree. rootView must be a LinearLayout, or the cast
   * at the end throws ClassCastException once all lookups succeed, and every id below must exist
   * beneath it, or a NullPointerException naming the first absent id is thrown. Lookups use
   * ViewBindings.findChildViewById, which searches beneath rootView and returns null when no view
   * there carries the id.
   */
  @NonNull
  public static SheetWidgetSettingsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported below.
    int id;
    // The labeled block is left with break as soon as a lookup returns null. The only way through
    // the block without a break is the return at its end, so the statements after the block run
    // only for an absent view, and id then still holds that view's id.
    missingId: {
      // id is set before each lookup so that a break leaves it naming the failing view. Example:
      // if buttonAction is found but buttonAddSeries is not, the break after the second lookup
      // exits with id equal to R.id.buttonAddSeries, and the thrown message names buttonAddSeries.
      id = R.id.buttonAction;
      // findChildViewById is generic, and its result is cast to the declared variable type at this
      // assignment. A view with this id that is not a MaterialButton therefore raises
      // ClassCastException here; that exception is not caught and never reaches the missingId
      // report.
      MaterialButton buttonAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonAction == null) {
        break missingId;
      }

      // Lookups run in the sorted order of the field names, and only the first absent id is
      // reported. Example: with both buttonSave and inputX absent, buttonSave is checked first and
      // is the one named, so restoring it exposes inputX on the next run.
      id = R.id.buttonAddSeries;
      MaterialButton buttonAddSeries = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddSeries == null) {
        break missingId;
      }

      id = R.id.buttonBackgroundColor;
      MaterialButton buttonBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackgroundColor == null) {
        break missingId;
      }

      id = R.id.buttonBodyColor;
      MaterialButton buttonBodyColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonBodyColor == null) {
        break missingId;
      }

      id = R.id.buttonBorderColor;
      MaterialButton buttonBorderColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonBorderColor == null) {
        break missingId;
      }

      id = R.id.buttonCancel;
      MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonEditItems;
      MaterialButton buttonEditItems = ViewBindings.findChildViewById(rootView, id);
      if (buttonEditItems == null) {
        break missingId;
      }

      id = R.id.buttonGridColor;
      MaterialButton buttonGridColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonGridColor == null) {
        break missingId;
      }

      id = R.id.buttonNeedleColor;
      MaterialButton buttonNeedleColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonNeedleColor == null) {
        break missingId;
      }

      id = R.id.buttonOffColor;
      MaterialButton buttonOffColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonOffColor == null) {
        break missingId;
      }

      id = R.id.buttonOffImage;
      MaterialButton buttonOffImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonOffImage == null) {
        break missingId;
      }

      id = R.id.buttonOnColor;
      MaterialButton buttonOnColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonOnColor == null) {
        break missingId;
      }

      id = R.id.buttonOnImage;
      MaterialButton buttonOnImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonOnImage == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.buttonTextColor;
      MaterialButton buttonTextColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonTextColor == null) {
        break missingId;
      }

      id = R.id.buttonTrendPeriod;
      MaterialButton buttonTrendPeriod = ViewBindings.findChildViewById(rootView, id);
      if (buttonTrendPeriod == null) {
        break missingId;
      }

      id = R.id.buttonZoneHighColor;
      MaterialButton buttonZoneHighColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonZoneHighColor == null) {
        break missingId;
      }

      id = R.id.buttonZoneLowColor;
      MaterialButton buttonZoneLowColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonZoneLowColor == null) {
        break missingId;
      }

      id = R.id.buttonZoneNormalColor;
      MaterialButton buttonZoneNormalColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonZoneNormalColor == null) {
        break missingId;
      }

      // The container lookups from here expect LinearLayout; a different ViewGroup class under one
      // of these ids would fail with ClassCastException at the assignment instead of being
      // reported as missing.
      id = R.id.groupAction;
      LinearLayout groupAction = ViewBindings.findChildViewById(rootView, id);
      if (groupAction == null) {
        break missingId;
      }

      id = R.id.groupBox;
      LinearLayout groupBox = ViewBindings.findChildViewById(rootView, id);
      if (groupBox == null) {
        break missingId;
      }

      id = R.id.groupChart;
      LinearLayout groupChart = ViewBindings.findChildViewById(rootView, id);
      if (groupChart == null) {
        break missingId;
      }

      id = R.id.groupFont;
      LinearLayout groupFont = ViewBindings.findChildViewById(rootView, id);
      if (groupFont == null) {
        break missingId;
      }

      id = R.id.groupFormat;
      LinearLayout groupFormat = ViewBindings.findChildViewById(rootView, id);
      if (groupFormat == null) {
        break missingId;
      }

      id = R.id.groupImages;
      LinearLayout groupImages = ViewBindings.findChildViewById(rootView, id);
      if (groupImages == null) {
        break missingId;
      }

      id = R.id.groupItems;
      LinearLayout groupItems = ViewBindings.findChildViewById(rootView, id);
      if (groupItems == null) {
        break missingId;
      }

      id = R.id.groupLink;
      LinearLayout groupLink = ViewBindings.findChildViewById(rootView, id);
      if (groupLink == null) {
        break missingId;
      }

      // groupPicture is fetched as a plain View because only the nested binding uses it, so its
      // class is not checked here. The null check still applies, so an absent groupPicture is
      // reported like any other id.
      id = R.id.groupPicture;
      View groupPicture = ViewBindings.findChildViewById(rootView, id);
      if (groupPicture == null) {
        break missingId;
      }
      // The nested binding is built at once, before the remaining lookups, so anything
      // SheetWidgetPictureBinding.bind throws is not caught here and leaves this method before
      // groupScale and the later ids are checked.
      SheetWidgetPictureBinding binding_groupPicture = SheetWidgetPictureBinding.bind(groupPicture);

      id = R.id.groupScale;
      LinearLayout groupScale = ViewBindings.findChildViewById(rootView, id);
      if (groupScale == null) {
        break missingId;
      }

      id = R.id.groupShape;
      LinearLayout groupShape = ViewBindings.findChildViewById(rootView, id);
      if (groupShape == null) {
        break missingId;
      }

      id = R.id.groupStates;
      LinearLayout groupStates = ViewBindings.findChildViewById(rootView, id);
      if (groupStates == null) {
        break missingId;
      }

      id = R.id.groupZoneColors;
      LinearLayout groupZoneColors = ViewBindings.findChildViewById(rootView, id);
      if (groupZoneColors == null) {
        break missingId;
      }

      id = R.id.hintSliderWrite;
      TextView hintSliderWrite = ViewBindings.findChildViewById(rootView, id);
      if (hintSliderWrite == null) {
        break missingId;
      }

      // Each typed lookup accepts its declared class or any subclass of it; only a view of an
      // unrelated class fails the cast, so an ImageView subclass under iconKind passes.
      id = R.id.iconKind;
      ImageView iconKind = ViewBindings.findChildViewById(rootView, id);
      if (iconKind == null) {
        break missingId;
      }

      // MaterialAutoCompleteTextView and TextInputEditText lookups are interleaved in name order;
      // each variable's type must agree with the class the layout resource gives that id, or the
      // assignment throws as described for buttonAction.
      id = R.id.inputBehaviour;
      MaterialAutoCompleteTextView inputBehaviour = ViewBindings.findChildViewById(rootView, id);
      if (inputBehaviour == null) {
        break missingId;
      }

      id = R.id.inputBitIndex;
      MaterialAutoCompleteTextView inputBitIndex = ViewBindings.findChildViewById(rootView, id);
      if (inputBitIndex == null) {
        break missingId;
      }

      id = R.id.inputBorderWidth;
      TextInputEditText inputBorderWidth = ViewBindings.findChildViewById(rootView, id);
      if (inputBorderWidth == null) {
        break missingId;
      }

      id = R.id.inputDataType;
      MaterialAutoCompleteTextView inputDataType = ViewBindings.findChildViewById(rootView, id);
      if (inputDataType == null) {
        break missingId;
      }

      id = R.id.inputDecimals;
      MaterialAutoCompleteTextView inputDecimals = ViewBindings.findChildViewById(rootView, id);
      if (inputDecimals == null) {
        break missingId;
      }

      id = R.id.inputDigits;
      TextInputEditText inputDigits = ViewBindings.findChildViewById(rootView, id);
      if (inputDigits == null) {
        break missingId;
      }

      id = R.id.inputDivisions;
      TextInputEditText inputDivisions = ViewBindings.findChildViewById(rootView, id);
      if (inputDivisions == null) {
        break missingId;
      }

      id = R.id.inputFont;
      MaterialAutoCompleteTextView inputFont = ViewBindings.findChildViewById(rootView, id);
      if (inputFont == null) {
        break missingId;
      }

      id = R.id.inputFontSize;
      MaterialAutoCompleteTextView inputFontSize = ViewBindings.findChildViewById(rootView, id);
      if (inputFontSize == null) {
        break missingId;
      }

      id = R.id.inputFontStyle;
      MaterialAutoCompleteTextView inputFontStyle = ViewBindings.findChildViewById(rootView, id);
      if (inputFontStyle == null) {
        break missingId;
      }

      id = R.id.inputFunction;
      MaterialAutoCompleteTextView inputFunction = ViewBindings.findChildViewById(rootView, id);
      if (inputFunction == null) {
        break missingId;
      }

      id = R.id.inputHeight;
      TextInputEditText inputHeight = ViewBindings.findChildViewById(rootView, id);
      if (inputHeight == null) {
        break missingId;
      }

      id = R.id.inputInstrumentStyle;
      MaterialAutoCompleteTextView inputInstrumentStyle = ViewBindings.findChildViewById(rootView, id);
      if (inputInstrumentStyle == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.inputNormalHigh;
      TextInputEditText inputNormalHigh = ViewBindings.findChildViewById(rootView, id);
      if (inputNormalHigh == null) {
        break missingId;
      }

      id = R.id.inputNormalLow;
      TextInputEditText inputNormalLow = ViewBindings.findChildViewById(rootView, id);
      if (inputNormalLow == null) {
        break missingId;
      }

      id = R.id.inputOffText;
      TextInputEditText inputOffText = ViewBindings.findChildViewById(rootView, id);
      if (inputOffText == null) {
        break missingId;
      }

      id = R.id.inputOffset;
      TextInputEditText inputOffset = ViewBindings.findChildViewById(rootView, id);
      if (inputOffset == null) {
        break missingId;
      }

      id = R.id.inputOnText;
      TextInputEditText inputOnText = ViewBindings.findChildViewById(rootView, id);
      if (inputOnText == null) {
        break missingId;
      }

      id = R.id.inputRegisterAddress;
      TextInputEditText inputRegisterAddress = ViewBindings.findChildViewById(rootView, id);
      if (inputRegisterAddress == null) {
        break missingId;
      }

      id = R.id.inputScale;
      TextInputEditText inputScale = ViewBindings.findChildViewById(rootView, id);
      if (inputScale == null) {
        break missingId;
      }

      id = R.id.inputScaleMax;
      TextInputEditText inputScaleMax = ViewBindings.findChildViewById(rootView, id);
      if (inputScaleMax == null) {
        break missingId;
      }

      id = R.id.inputScaleMin;
      TextInputEditText inputScaleMin = ViewBindings.findChildViewById(rootView, id);
      if (inputScaleMin == null) {
        break missingId;
      }

      id = R.id.inputScaleMode;
      MaterialAutoCompleteTextView inputScaleMode = ViewBindings.findChildViewById(rootView, id);
      if (inputScaleMode == null) {
        break missingId;
      }

      id = R.id.inputServer;
      MaterialAutoCompleteTextView inputServer = ViewBindings.findChildViewById(rootView, id);
      if (inputServer == null) {
        break missingId;
      }

      id = R.id.inputShapeKind;
      MaterialAutoCompleteTextView inputShapeKind = ViewBindings.findChildViewById(rootView, id);
      if (inputShapeKind == null) {
        break missingId;
      }

      id = R.id.inputShapeMode;
      MaterialAutoCompleteTextView inputShapeMode = ViewBindings.findChildViewById(rootView, id);
      if (inputShapeMode == null) {
        break missingId;
      }

      id = R.id.inputShapeRotation;
      MaterialAutoCompleteTextView inputShapeRotation = ViewBindings.findChildViewById(rootView, id);
      if (inputShapeRotation == null) {
        break missingId;
      }

      id = R.id.inputSlaveId;
      TextInputEditText inputSlaveId = ViewBindings.findChildViewById(rootView, id);
      if (inputSlaveId == null) {
        break missingId;
      }

      id = R.id.inputSliderWrite;
      MaterialAutoCompleteTextView inputSliderWrite = ViewBindings.findChildViewById(rootView, id);
      if (inputSliderWrite == null) {
        break missingId;
      }

      id = R.id.inputStatePosition;
      MaterialAutoCompleteTextView inputStatePosition = ViewBindings.findChildViewById(rootView, id);
      if (inputStatePosition == null) {
        break missingId;
      }

      id = R.id.inputTag;
      TextInputEditText inputTag = ViewBindings.findChildViewById(rootView, id);
      if (inputTag == null) {
        break missingId;
      }

      id = R.id.inputTargetPage;
      MaterialAutoCompleteTextView inputTargetPage = ViewBindings.findChildViewById(rootView, id);
      if (inputTargetPage == null) {
        break missingId;
      }

      id = R.id.inputText;
      TextInputEditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.inputTextAlign;
      MaterialAutoCompleteTextView inputTextAlign = ViewBindings.findChildViewById(rootView, id);
      if (inputTextAlign == null) {
        break missingId;
      }

      id = R.id.inputTextLength;
      TextInputEditText inputTextLength = ViewBindings.findChildViewById(rootView, id);
      if (inputTextLength == null) {
        break missingId;
      }

      id = R.id.inputWidth;
      TextInputEditText inputWidth = ViewBindings.findChildViewById(rootView, id);
      if (inputWidth == null) {
        break missingId;
      }

      id = R.id.inputX;
      TextInputEditText inputX = ViewBindings.findChildViewById(rootView, id);
      if (inputX == null) {
        break missingId;
      }

      id = R.id.inputY;
      TextInputEditText inputY = ViewBindings.findChildViewById(rootView, id);
      if (inputY == null) {
        break missingId;
      }

      // The TextInputLayout lookups come after every input lookup, so an absent wrapper is only
      // reported once all input ids have been found.
      id = R.id.layoutBehaviour;
      TextInputLayout layoutBehaviour = ViewBindings.findChildViewById(rootView, id);
      if (layoutBehaviour == null) {
        break missingId;
      }

      id = R.id.layoutBitIndex;
      TextInputLayout layoutBitIndex = ViewBindings.findChildViewById(rootView, id);
      if (layoutBitIndex == null) {
        break missingId;
      }

      id = R.id.layoutBorderWidth;
      TextInputLayout layoutBorderWidth = ViewBindings.findChildViewById(rootView, id);
      if (layoutBorderWidth == null) {
        break missingId;
      }

      id = R.id.layoutDataType;
      TextInputLayout layoutDataType = ViewBindings.findChildViewById(rootView, id);
      if (layoutDataType == null) {
        break missingId;
      }

      id = R.id.layoutDecimals;
      TextInputLayout layoutDecimals = ViewBindings.findChildViewById(rootView, id);
      if (layoutDecimals == null) {
        break missingId;
      }

      id = R.id.layoutDigits;
      TextInputLayout layoutDigits = ViewBindings.findChildViewById(rootView, id);
      if (layoutDigits == null) {
        break missingId;
      }

      id = R.id.layoutDivisions;
      TextInputLayout layoutDivisions = ViewBindings.findChildViewById(rootView, id);
      if (layoutDivisions == null) {
        break missingId;
      }

      id = R.id.layoutFontSize;
      TextInputLayout layoutFontSize = ViewBindings.findChildViewById(rootView, id);
      if (layoutFontSize == null) {
        break missingId;
      }

      id = R.id.layoutFunction;
      TextInputLayout layoutFunction = ViewBindings.findChildViewById(rootView, id);
      if (layoutFunction == null) {
        break missingId;
      }

      id = R.id.layoutHeight;
      TextInputLayout layoutHeight = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeight == null) {
        break missingId;
      }

      id = R.id.layoutInstrumentStyle;
      TextInputLayout layoutInstrumentStyle = ViewBindings.findChildViewById(rootView, id);
      if (layoutInstrumentStyle == null) {
        break missingId;
      }

      id = R.id.layoutName;
      TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
        break missingId;
      }

      id = R.id.layoutNormalHigh;
      TextInputLayout layoutNormalHigh = ViewBindings.findChildViewById(rootView, id);
      if (layoutNormalHigh == null) {
        break missingId;
      }

      id = R.id.layoutNormalLow;
      TextInputLayout layoutNormalLow = ViewBindings.findChildViewById(rootView, id);
      if (layoutNormalLow == null) {
        break missingId;
      }

      id = R.id.layoutOffText;
      TextInputLayout layoutOffText = ViewBindings.findChildViewById(rootView, id);
      if (layoutOffText == null) {
        break missingId;
      }

      id = R.id.layoutOffset;
      TextInputLayout layoutOffset = ViewBindings.findChildViewById(rootView, id);
      if (layoutOffset == null) {
        break missingId;
      }

      id = R.id.layoutOnText;
      TextInputLayout layoutOnText = ViewBindings.findChildViewById(rootView, id);
      if (layoutOnText == null) {
        break missingId;
      }

      id = R.id.layoutRegisterAddress;
      TextInputLayout layoutRegisterAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutRegisterAddress == null) {
        break missingId;
      }

      id = R.id.layoutScale;
      TextInputLayout layoutScale = ViewBindings.findChildViewById(rootView, id);
      if (layoutScale == null) {
        break missingId;
      }

      id = R.id.layoutScaleMax;
      TextInputLayout layoutScaleMax = ViewBindings.findChildViewById(rootView, id);
      if (layoutScaleMax == null) {
        break missingId;
      }

      id = R.id.layoutScaleMin;
      TextInputLayout layoutScaleMin = ViewBindings.findChildViewById(rootView, id);
      if (layoutScaleMin == null) {
        break missingId;
      }

      id = R.id.layoutSlaveId;
      TextInputLayout layoutSlaveId = ViewBindings.findChildViewById(rootView, id);
      if (layoutSlaveId == null) {
        break missingId;
      }

      id = R.id.layoutSliderWrite;
      TextInputLayout layoutSliderWrite = ViewBindings.findChildViewById(rootView, id);
      if (layoutSliderWrite == null) {
        break missingId;
      }

      id = R.id.layoutTag;
      TextInputLayout layoutTag = ViewBindings.findChildViewById(rootView, id);
      if (layoutTag == null) {
        break missingId;
      }

      id = R.id.layoutTargetPage;
      TextInputLayout layoutTargetPage = ViewBindings.findChildViewById(rootView, id);
      if (layoutTargetPage == null) {
        break missingId;
      }

      id = R.id.layoutText;
      TextInputLayout layoutText = ViewBindings.findChildViewById(rootView, id);
      if (layoutText == null) {
        break missingId;
      }

      id = R.id.layoutTextLength;
      TextInputLayout layoutTextLength = ViewBindings.findChildViewById(rootView, id);
      if (layoutTextLength == null) {
        break missingId;
      }

      id = R.id.layoutWidth;
      TextInputLayout layoutWidth = ViewBindings.findChildViewById(rootView, id);
      if (layoutWidth == null) {
        break missingId;
      }

      id = R.id.layoutX;
      TextInputLayout layoutX = ViewBindings.findChildViewById(rootView, id);
      if (layoutX == null) {
        break missingId;
      }

      id = R.id.layoutY;
      TextInputLayout layoutY = ViewBindings.findChildViewById(rootView, id);
      if (layoutY == null) {
        break missingId;
      }

      // The remaining lookups cover LinearLayout, ImageView, MaterialSwitch and TextView ids, each
      // following the same find, null check and break pattern.
      id = R.id.listSeries;
      LinearLayout listSeries = ViewBindings.findChildViewById(rootView, id);
      if (listSeries == null) {
        break missingId;
      }

      id = R.id.previewOffImage;
      ImageView previewOffImage = ViewBindings.findChildViewById(rootView, id);
      if (previewOffImage == null) {
        break missingId;
      }

      id = R.id.previewOnImage;
      ImageView previewOnImage = ViewBindings.findChildViewById(rootView, id);
      if (previewOnImage == null) {
        break missingId;
      }

      id = R.id.rowNormalBand;
      LinearLayout rowNormalBand = ViewBindings.findChildViewById(rootView, id);
      if (rowNormalBand == null) {
        break missingId;
      }

      id = R.id.switchEnabled;
      MaterialSwitch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.switchShowGrid;
      MaterialSwitch switchShowGrid = ViewBindings.findChildViewById(rootView, id);
      if (switchShowGrid == null) {
        break missingId;
      }

      id = R.id.switchShowLegend;
      MaterialSwitch switchShowLegend = ViewBindings.findChildViewById(rootView, id);
      if (switchShowLegend == null) {
        break missingId;
      }

      id = R.id.switchShowValues;
      MaterialSwitch switchShowValues = ViewBindings.findChildViewById(rootView, id);
      if (switchShowValues == null) {
        break missingId;
      }

      // TextInputEditText, MaterialAutoCompleteTextView and MaterialSwitch all extend TextView, so
      // these TextView lookups would also accept any of them; the text ids are checked only for
      // being some kind of TextView.
      id = R.id.textAccessHint;
      TextView textAccessHint = ViewBindings.findChildViewById(rootView, id);
      if (textAccessHint == null) {
        break missingId;
      }

      id = R.id.textKind;
      TextView textKind = ViewBindings.findChildViewById(rootView, id);
      if (textKind == null) {
        break missingId;
      }

      id = R.id.textScaleHint;
      TextView textScaleHint = ViewBindings.findChildViewById(rootView, id);
      if (textScaleHint == null) {
        break missingId;
      }

      id = R.id.textShapeHint;
      TextView textShapeHint = ViewBindings.findChildViewById(rootView, id);
      if (textShapeHint == null) {
        break missingId;
      }

      // Last lookup: reaching the return below means every id was found and every variable is
      // non-null, which is what lets the constructor take them all as @NonNull.
      id = R.id.textWindowHint;
      TextView textWindowHint = ViewBindings.findChildViewById(rootView, id);
      if (textWindowHint == null) {
        break missingId;
      }

      // The cast of rootView happens only here, after all lookups, so a root of the wrong class
      // surfaces as ClassCastException even when every lookup beneath it succeeded. Arguments are
      // positional and must stay in the constructor's order; binding_groupPicture takes the
      // position of the groupPicture field.
      return new SheetWidgetSettingsBinding((LinearLayout) rootView, buttonAction, buttonAddSeries,
          buttonBackgroundColor, buttonBodyColor, buttonBorderColor, buttonCancel, buttonEditItems,
          buttonGridColor, buttonNeedleColor, buttonOffColor, buttonOffImage, buttonOnColor,
          buttonOnImage, buttonSave, buttonTextColor, buttonTrendPeriod, buttonZoneHighColor,
          buttonZoneLowColor, buttonZoneNormalColor, groupAction, groupBox, groupChart, groupFont,
          groupFormat, groupImages, groupItems, groupLink, binding_groupPicture, groupScale,
          groupShape, groupStates, groupZoneColors, hintSliderWrite, iconKind, inputBehaviour,
          inputBitIndex, inputBorderWidth, inputDataType, inputDecimals, inputDigits, inputDivisions,
          inputFont, inputFontSize, inputFontStyle, inputFunction, inputHeight, inputInstrumentStyle,
          inputName, inputNormalHigh, inputNormalLow, inputOffText, inputOffset, inputOnText,
          inputRegisterAddress, inputScale, inputScaleMax, inputScaleMin, inputScaleMode,
          inputServer, inputShapeKind, inputShapeMode, inputShapeRotation, inputSlaveId,
          inputSliderWrite, inputStatePosition, inputTag, inputTargetPage, inputText,
          inputTextAlign, inputTextLength, inputWidth, inputX, inputY, layoutBehaviour,
          layoutBitIndex, layoutBorderWidth, layoutDataType, layoutDecimals, layoutDigits,
          layoutDivisions, layoutFontSize, layoutFunction, layoutHeight, layoutInstrumentStyle,
          layoutName, layoutNormalHigh, layoutNormalLow, layoutOffText, layoutOffset, layoutOnText,
          layoutRegisterAddress, layoutScale, layoutScaleMax, layoutScaleMin, layoutSlaveId,
          layoutSliderWrite, layoutTag, layoutTargetPage, layoutText, layoutTextLength, layoutWidth,
          layoutX, layoutY, listSeries, previewOffImage, previewOnImage, rowNormalBand,
          switchEnabled, switchShowGrid, switchShowLegend, switchShowValues, textAccessHint,
          textKind, textScaleHint, textShapeHint, textWindowHint);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name of the form package:id/entry, for example ending in id/buttonSave, so the message is
    // readable; an id unknown to these resources would make it throw Resources.NotFoundException
    // instead.
    String missingId = rootView.getResources().getResourceName(id);
    // An absent view is signalled as NullPointerException with the resource name appended to the
    // message. Callers that want to recover from a layout that does not match must expect this
    // type, and also ClassCastException from a view of the wrong class or a root that is not a
    // LinearLayout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
