/*
 * Builds and runs the bottom sheet that edits one widget's settings. `show` fills every input from
 * the widget, hides the sections its kind does not use, and keeps choices made in sub-dialogs
 * (images, colours, action, list items, chart series, picture) in mutable holders shared with the
 * listener objects it creates. `refresh` re-derives the link, format and function sections from
 * the current data type and shape mode, both when the sheet opens and after a selection changes.
 * On Save, every input is gathered into a `WidgetForm` and judged by `WidgetValidator`. A
 * rejection is shown on the matching field or in a snackbar and the sheet stays open; an accepted
 * config goes to `onSave` or `Pictures.saveWith` and closes the sheet.
 */
package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.cynonex.modbusclient.Axis
import com.cynonex.modbusclient.BitBehaviour
import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.ChartSeries
import com.cynonex.modbusclient.ConfigValidation
import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.FontSize
import com.cynonex.modbusclient.FontStyle
import com.cynonex.modbusclient.GaugeStyle
import com.cynonex.modbusclient.ImageFit
import com.cynonex.modbusclient.ListItem
import com.cynonex.modbusclient.PictureImport
import com.cynonex.modbusclient.ProjectImage
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.ReadFunction
import com.cynonex.modbusclient.RegisterCodec
import com.cynonex.modbusclient.ScaleMode
import com.cynonex.modbusclient.ShapeKind
import com.cynonex.modbusclient.ShapeMode
import com.cynonex.modbusclient.ShapeRotation
import com.cynonex.modbusclient.SliderWrite
import com.cynonex.modbusclient.StateTextPosition
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.TextAlign
import com.cynonex.modbusclient.TrendPeriod
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetFont
import com.cynonex.modbusclient.WidgetForm
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.WidgetValidator
import com.cynonex.modbusclient.WriteAction
import com.cynonex.modbusclient.WriteFunction
import com.cynonex.modbusclient.databinding.SheetWidgetPictureBinding
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.Page
import kotlin.jvm.internal.Ref

/**
 * Edits one widget's settings. The form is checked by [WidgetValidator], and a
 * valid result is handed to `onSave`, or to [Pictures.saveWith] when a newly
 * chosen picture comes with it. Cancelling changes nothing.
 */
object WidgetSettingsSheet {

    /** Height of a picture's preview, in dp. */
    private const val PREVIEW_HEIGHT_DP = 140

    /**
     * The project-side operations behind the picture fields: looking up a
     * stored picture, importing a new one, and saving a widget together with a
     * newly imported picture.
     */
    class Pictures(
        val find: (String) -> ProjectImage?,
        val choose: (onImported: (ProjectImage) -> Unit, onFailure: (String) -> Unit) -> Unit,
        val saveWith: (WidgetConfig, ProjectImage?) -> Unit,
    )

    /**
     * Runs the whole sheet: it wires every input, then waits for Save or Cancel. The widget passed
     * in is only read, and every edit lives in local drafts, so nothing reaches the caller until
     * `WidgetValidator` accepts the form. `siblings` feeds the validator, the write-action picker
     * and the chart series picker. `pictures` may be null, and then the picture cannot be changed.
     * `onSave` runs at most once, and only when the verdict is a `WidgetConfig` and no newly
     * chosen picture goes with it.
     */
    fun show(
        context: Context,
        widget: WidgetConfig,
        servers: List<NetworkServer>,
        pages: List<Page>,
        siblings: List<TagRef> = emptyList(),
        pictures: Pictures? = null,
        onSave: (WidgetConfig) -> Unit,
    ) {
        /**
         * The sheet dialog is created before any field is filled because the picture section needs
         * it to show its import-failure snackbar.
         */
        val binding = SheetWidgetSettingsBinding.inflate(LayoutInflater.from(context))
        val dialog = ManagerSheets.expandedSheet(context, binding.root)
        val kind = widget.kind
        /**
         * The kind flags are read once. The kind cannot change while the sheet is open, so the
         * visibility rules derived from them hold for its whole life.
         */
        val isBitWidget = kind.isBitWidget
        val isEntry = kind == WidgetKind.ENTRY
        val isList = kind.isList
        val isModbus = kind.isModbus

        binding.iconKind.setImageResource(ManagerSheets.iconFor(kind))
        binding.textKind.setText(kind.label)

        /**
         * Choices made in other sheets cannot be read back from a text field, so they are held in
         * `Ref` boxes. The click listeners and callbacks below write into these boxes, and Save
         * reads them. Cancel simply drops them.
         */
        val draftOnImage = Ref.ObjectRef<BitImage>().apply { element = widget.onImage }
        val draftOffImage = Ref.ObjectRef<BitImage>().apply { element = widget.offImage }
        val draftOnColor = Ref.IntRef().apply { element = widget.onColor }
        val draftOffColor = Ref.IntRef().apply { element = widget.offColor }

        binding.inputTag.setText(widget.tag)
        binding.inputName.setText(widget.name)
        binding.switchEnabled.isChecked = widget.enabled

        binding.inputText.setText(widget.text)
        binding.inputWidth.setText(widget.widthDp.toString())
        binding.inputHeight.setText(widget.heightDp.toString())
        binding.inputX.setText(widget.xDp.toString())
        binding.inputY.setText(widget.yDp.toString())
        /**
         * Only a label and a navigation button show free text. For every other kind the field
         * stays hidden but still goes into the form on Save.
         */
        binding.layoutText.visibility =
            if (kind == WidgetKind.LABEL || kind == WidgetKind.NAV_BUTTON) View.VISIBLE else View.GONE

        /**
         * This first setting is provisional. `refresh` near the end of `show` hides the link group
         * again for a shape whose mode needs no bit.
         */
        binding.groupLink.visibility = if (isModbus) View.VISIBLE else View.GONE
        binding.layoutTargetPage.visibility = if (kind == WidgetKind.NAV_BUTTON) View.VISIBLE else View.GONE
        /**
         * Definition-only kinds lose both the font and box groups. Pictures keep the box but drop
         * the font group and the text colour, since they draw no text.
         */
        binding.groupFont.visibility = if (kind.isDefinitionOnly || kind.isPicture) View.GONE else View.VISIBLE
        binding.groupBox.visibility = if (kind.isDefinitionOnly) View.GONE else View.VISIBLE
        binding.buttonTextColor.visibility = if (kind.isPicture) View.GONE else View.VISIBLE

        // The picture the widget will show. A newly imported one is only
        // handed on to the project when the sheet is saved.
        val draftImageId = Ref.ObjectRef<String>().apply { element = widget.imageId }
        /**
         * `chosen` starts empty and is only set when a picture is imported during this session. A
         * picture already stored on the widget is found through `draftImageId` instead.
         */
        val chosen = Ref.ObjectRef<ProjectImage?>()

        binding.groupPicture.root.visibility = if (kind.isPicture) View.VISIBLE else View.GONE
        if (kind.isPicture) {
            // The second lambda marks the picture as new only while the shown id is the imported
            // one's id. The last lambda records an import by updating the holder and the id
            // together, so the two never disagree.
            bindPicture(
                context, binding, dialog, widget,
                pictures, ShowChosenImageLambda(chosen, pictures, draftImageId),
                { chosen.element != null && chosen.element?.id == draftImageId.element },
                {
                    chosen.element = it
                    draftImageId.element = it.id
                },
            )
        }

        /**
         * Target pages are offered by name. On Save the name is matched back to an id, so with two
         * pages of the same name the first one in the list wins.
         */
        binding.inputTargetPage.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, pages.map { it.name }),
        )
        /**
         * An unknown or empty `targetPageId` leaves the field blank. On Save a blank or unmatched
         * name yields an empty id.
         */
        binding.inputTargetPage.setText(
            pages.firstOrNull { it.id == widget.targetPageId }?.name.orEmpty(),
            false,
        )

        binding.inputServer.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, servers.map { it.name }),
        )
        /**
         * A widget whose server is no longer in the list is shown with the first server. An empty
         * list leaves the field blank. On Save, an unmatched name keeps the widget's old
         * `serverId`.
         */
        binding.inputServer.setText(
            (servers.find { it.id == widget.serverId } ?: servers.firstOrNull())?.name.orEmpty(),
            false,
        )

        binding.inputSlaveId.setText(widget.unitId.toString())
        binding.inputRegisterAddress.setText(widget.registerAddress.toString())
        binding.inputTextLength.setText(widget.textLengthRegisters.toString())
        /**
         * The data types offered depend on the kind. Bit widgets get only the bit types, lists get
         * INT16 or NONE, and all other kinds get every `DataType`. The stored type is shown by its
         * label even if it is not among the offered ones.
         */
        val choices = when {
            isBitWidget -> DataType.BIT_TYPES
            isList -> listOf(DataType.INT16, DataType.NONE)
            else -> DataType.entries
        }
        binding.inputDataType.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, choices.map { it.label }),
        )
        binding.inputDataType.setText(widget.dataType.label, false)

        /**
         * Bit positions 0 to 15 cover the 16 bits of one Modbus register.
         */
        binding.inputBitIndex.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, (0..15).map { it.toString() }),
        )
        binding.inputBitIndex.setText(widget.bitIndex.toString(), false)

        /**
         * Decimals can be 0 to 4. Picking one recomputes the scale hint (see the listener on
         * `inputDecimals`).
         */
        binding.inputDecimals.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, (0..4).map { it.toString() }),
        )
        binding.inputDecimals.setText(widget.decimals.toString(), false)

        binding.inputDigits.setText(widget.digits.toString())
        /**
         * `trimNumber` keeps whole numbers free of a trailing ".0". For example, a scale of 10.0
         * is shown as "10" and 0.1 stays "0.1".
         */
        binding.inputScale.setText(trimNumber(widget.scaleFactor))
        binding.inputOffset.setText(trimNumber(widget.offset))

        binding.inputOnText.setText(widget.onText)
        binding.inputOffText.setText(widget.offText)

        binding.inputBehaviour.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, BitBehaviour.entries.map { it.label }),
        )
        /**
         * `setText(..., false)` sets the text without filtering the dropdown, so the list still
         * offers every choice when opened. The same form is used for every dropdown in this sheet.
         */
        binding.inputBehaviour.setText(widget.bitBehaviour.label, false)

        binding.inputStatePosition.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, StateTextPosition.entries.map { it.label }),
        )
        binding.inputStatePosition.setText(widget.stateTextPosition.label, false)

        binding.groupStates.visibility = if (isBitWidget) View.VISIBLE else View.GONE
        /**
         * Only a bit entry offers a behaviour choice. Other bit widgets keep the group of state
         * texts but not this field.
         */
        binding.layoutBehaviour.visibility = if (kind == WidgetKind.BIT_ENTRY) View.VISIBLE else View.GONE

        val isShape = kind == WidgetKind.SHAPE
        /**
         * The image group is shared by bit widgets and shapes. The lines below hide the parts a
         * shape does not use.
         */
        binding.groupImages.visibility = if (isBitWidget || isShape) View.VISIBLE else View.GONE
        // A shape only takes the two colours, not the images or their previews.
        binding.buttonOnImage.visibility = if (isShape) View.GONE else View.VISIBLE
        binding.buttonOffImage.visibility = if (isShape) View.GONE else View.VISIBLE
        binding.previewOnImage.visibility = if (isShape) View.GONE else View.VISIBLE
        binding.previewOffImage.visibility = if (isShape) View.GONE else View.VISIBLE
        /**
         * Paints the previews, image labels and state colour swatches once from the drafts, before
         * any picker has run.
         */
        refreshImages(binding, draftOnImage, draftOnColor, draftOffImage, draftOffColor)
        // The picker previews the images in the state's current colour.
        binding.buttonOnImage.setOnClickListener {
            BitImagePickerSheet.show(context, context.getString(R.string.label_on_image), draftOnImage.element, draftOnColor.element,
                ShowOnImageLambda(draftOnImage, binding, draftOnColor, draftOffImage, draftOffColor))
        }
        /**
         * The off-image button uses a listener object built from the same drafts and binding that
         * `showOffImagePicker` takes. A pick there changes only the off draft.
         */
        binding.buttonOffImage.setOnClickListener(
            SheetClickListener(context, draftOffImage, draftOffColor, binding, draftOnImage, draftOnColor),
        )

        binding.buttonOnColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.title_bit_on_color), draftOnColor.element,
                onPicked = SetOnColorAndRefresh(draftOnColor, binding, draftOnImage, draftOffImage, draftOffColor))
        }
        binding.buttonOffColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.title_bit_off_color), draftOffColor.element,
                onPicked = SetOffColorAndRefresh(draftOffColor, binding, draftOnImage, draftOnColor, draftOffImage))
        }

        binding.groupShape.visibility = if (isShape) View.VISIBLE else View.GONE
        binding.inputShapeKind.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, ShapeKind.entries.map { it.label }),
        )
        binding.inputShapeKind.setText(widget.shapeKind.label, false)
        binding.inputShapeMode.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, ShapeMode.entries.map { it.label }),
        )
        binding.inputShapeMode.setText(widget.shapeMode.label, false)
        binding.inputShapeRotation.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, ShapeRotation.entries.map { it.label }),
        )
        /**
         * The stored rotation is a number of degrees, shown through its `ShapeRotation` entry. On
         * Save the chosen label is turned back into `degrees`, so only values that have an entry
         * round-trip.
         */
        binding.inputShapeRotation.setText(
            ShapeRotation.fromDegreesOrDefault(widget.shapeRotation).label,
            false,
        )

        val isScaled = kind.isScaled
        val isChart = kind.isChart
        // Gauges and charts share the range fields.
        binding.groupScale.visibility = if (isScaled || isChart) View.VISIBLE else View.GONE
        // A chart has no normal band, zones or instrument style.
        binding.rowNormalBand.visibility = if (isChart) View.GONE else View.VISIBLE
        binding.groupZoneColors.visibility = if (isChart) View.GONE else View.VISIBLE
        binding.layoutInstrumentStyle.visibility = if (isChart) View.GONE else View.VISIBLE
        binding.inputScaleMin.setText(trimNumber(widget.scaleMin))
        binding.inputScaleMax.setText(trimNumber(widget.scaleMax))
        binding.inputNormalLow.setText(trimNumber(widget.normalLow))
        binding.inputNormalHigh.setText(trimNumber(widget.normalHigh))
        binding.inputDivisions.setText(widget.scaleDivisions.toString())
        // One control sets the gauge style or the axis, whichever the kind has.
        val editsGauge = kind == WidgetKind.GAUGE
        /**
         * Five gauge colours get their own boxes so each colour picker callback can update one and
         * repaint all of them.
         */
        val draftNeedleColor = Ref.IntRef().apply { element = widget.needleColor }
        val draftZoneLowColor = Ref.IntRef().apply { element = widget.zoneLowColor }
        val draftZoneNormalColor = Ref.IntRef().apply { element = widget.zoneNormalColor }
        val draftZoneHighColor = Ref.IntRef().apply { element = widget.zoneHighColor }
        val draftBodyColor = Ref.IntRef().apply { element = widget.bodyColor }
        binding.layoutInstrumentStyle.hint = context.getString(
            if (editsGauge) R.string.label_gauge_style else R.string.label_axis,
        )
        binding.inputInstrumentStyle.setAdapter(
            ArrayAdapter(
                context,
                android.R.layout.simple_list_item_1,
                (if (editsGauge) GaugeStyle.entries.map { it.label } else Axis.entries.map { it.label }),
            ),
        )
        binding.inputInstrumentStyle.setText(
            if (editsGauge) widget.gaugeStyle.label else widget.axis.label,
            false,
        )

        val isSlider = kind == WidgetKind.SLIDER
        binding.layoutSliderWrite.visibility = if (isSlider) View.VISIBLE else View.GONE
        binding.hintSliderWrite.visibility = if (isSlider) View.VISIBLE else View.GONE
        binding.inputSliderWrite.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, SliderWrite.entries.map { it.label }),
        )
        binding.inputSliderWrite.setText(widget.sliderWrite.label, false)

        binding.groupAction.visibility = if (kind == WidgetKind.BIT_ENTRY) View.VISIBLE else View.GONE
        /**
         * The action draft exists for every kind and is always written into the form. Only a bit
         * entry can change it, so for other kinds it stays equal to `widget.action`.
         */
        val draftAction = Ref.ObjectRef<WriteAction>().apply { element = widget.action }
        if (kind == WidgetKind.BIT_ENTRY) {
            showAction(binding, context, draftAction)
            // The listener is built from the same values `editWriteAction` takes. The picked
            // action replaces `draftAction` and is shown again on the button.
            binding.buttonAction.setOnClickListener(
                SheetConfigClickListener(context, draftAction, servers, siblings, widget, binding),
            )
        }

        /**
         * These two are plain `var`s, so they are passed to `bindChart` as getter and setter
         * lambdas. The chart's dialogs change them through the setters, and Save reads the latest
         * values. `draftSeries` is a mutable copy that `bindChart` edits in place.
         */
        var draftGridColor = widget.gridColor
        var draftTrendPeriod = widget.trendPeriod
        val draftSeries = widget.series.toMutableList()
        binding.groupChart.visibility = if (isChart) View.VISIBLE else View.GONE
        if (isChart) {
            bindChart(
                context, binding, widget, servers, siblings,
                draftSeries, { draftGridColor }, { draftGridColor = it },
                { draftTrendPeriod }, { draftTrendPeriod = it },
            )
        }

        // Only a gauge has a needle.
        binding.buttonNeedleColor.visibility = if (editsGauge) View.VISIBLE else View.GONE
        /**
         * Paints all five gauge swatches once. Each colour callback below then receives the other
         * four boxes so it can repaint the full set.
         */
        refreshZoneColors(binding, draftZoneLowColor, draftZoneNormalColor, draftZoneHighColor, draftBodyColor, draftNeedleColor)
        binding.buttonBodyColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.label_body_color), draftBodyColor.element,
                onPicked = SetBodyColorAndRefresh(draftBodyColor, binding, draftZoneLowColor, draftZoneNormalColor, draftZoneHighColor, draftNeedleColor))
        }
        binding.buttonNeedleColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.label_needle_color), draftNeedleColor.element,
                onPicked = SetNeedleColorAndRefresh(draftNeedleColor, binding, draftZoneLowColor, draftZoneNormalColor, draftZoneHighColor, draftBodyColor))
        }
        binding.buttonZoneLowColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.label_zone_low_color), draftZoneLowColor.element,
                onPicked = SetZoneLowColorAndRefresh(draftZoneLowColor, binding, draftZoneNormalColor, draftZoneHighColor, draftBodyColor, draftNeedleColor))
        }
        binding.buttonZoneNormalColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.label_zone_normal_color), draftZoneNormalColor.element,
                onPicked = SetZoneNormalColorAndRefresh(draftZoneNormalColor, binding, draftZoneLowColor, draftZoneHighColor, draftBodyColor, draftNeedleColor))
        }
        binding.buttonZoneHighColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.label_zone_high_color), draftZoneHighColor.element,
                onPicked = SetZoneHighColorAndRefresh(draftZoneHighColor, binding, draftZoneLowColor, draftZoneNormalColor, draftBodyColor, draftNeedleColor))
        }

        binding.inputFont.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, WidgetFont.entries.map { it.label }),
        )
        binding.inputFont.setText(widget.font.label, false)

        binding.inputFontSize.setAdapter(
            ArrayAdapter(
                context,
                android.R.layout.simple_list_item_1,
                FontSize.CHOICES.map { it.toInt().toString() },
            ),
        )
        binding.inputFontSize.setText(widget.fontSizeSp.toString(), false)

        binding.inputFontStyle.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, FontStyle.entries.map { it.label }),
        )
        binding.inputFontStyle.setText(widget.fontStyle.label, false)

        binding.inputTextAlign.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, TextAlign.entries.map { it.label }),
        )
        binding.inputTextAlign.setText(widget.textAlign.label, false)

        binding.inputBorderWidth.setText(widget.borderWidthDp.toString())

        val draftBackground = Ref.IntRef().apply { element = widget.backgroundColor }
        val draftText = Ref.IntRef().apply { element = widget.textColor }
        val draftBorder = Ref.IntRef().apply { element = widget.borderColor }
        refreshColors(binding, draftBackground, draftText, draftBorder)
        binding.buttonBackgroundColor.setOnClickListener {
            // Only the background may be set to "no colour" (`allowNone = true`). Text and border
            // colours must be real colours.
            ColorPickerSheet.show(
                context,
                context.getString(R.string.title_widget_background),
                draftBackground.element,
                allowNone = true,
                SetBackgroundAndRefresh(draftBackground, binding, draftText, draftBorder),
            )
        }
        binding.buttonTextColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.title_widget_text_color), draftText.element,
                onPicked = SetTextColorAndRefresh(draftText, binding, draftBackground, draftBorder))
        }
        binding.buttonBorderColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.title_widget_border_color), draftBorder.element,
                onPicked = SetBorderColorAndRefresh(draftBorder, binding, draftBackground, draftText))
        }

        /**
         * `toList()` copies the items, so edits in the list dialog only change the draft and never
         * the widget passed in.
         */
        val draftItems = Ref.ObjectRef<List<ListItem>>().apply { element = widget.items.toList() }
        binding.groupItems.visibility = if (isList) View.VISIBLE else View.GONE
        refreshItems(binding, draftItems, context)
        // The whole list is edited in a sheet of its own.
        binding.buttonEditItems.setOnClickListener {
            ListItemsDialog.show(context, draftItems.element, SetItemsAndRefresh(draftItems, binding, context))
        }

        /**
         * The data type and the shape mode both change which link fields apply. So both get a
         * listener built from exactly the arguments `refresh` takes.
         */
        binding.inputDataType.setOnItemClickListener(SheetItemClickListener(isModbus, isShape, binding, isList, context, widget, isEntry))
        binding.inputShapeMode.setOnItemClickListener(SheetItemClickListener(isModbus, isShape, binding, isList, context, widget, isEntry))
        /**
         * The scale hint depends on decimals, scale, offset and digits. Here only a decimals pick
         * recomputes it; `refresh` also recomputes it.
         */
        binding.inputDecimals.setOnItemClickListener { _, _, _, _ ->
            binding.textScaleHint.text = scaleHint(context, binding)
        }
        /**
         * Runs once now, so the link, format and function sections already match the stored data
         * type and shape mode before anything is picked.
         */
        refresh(isModbus, isShape, binding, isList, context, widget, isEntry)

        /**
         * Links each field the validator can report to its input layout, so the error appears
         * under the right input. A field missing from this map is reported in a snackbar instead
         * (see `attachError`).
         */
        val fields = mapOf(
            ConfigValidation.Field.TAG to binding.layoutTag,
            ConfigValidation.Field.NAME to binding.layoutName,
            ConfigValidation.Field.UNIT_ID to binding.layoutSlaveId,
            ConfigValidation.Field.DATA_TYPE to binding.layoutDataType,
            ConfigValidation.Field.REGISTER_ADDRESS to binding.layoutRegisterAddress,
            ConfigValidation.Field.BIT_INDEX to binding.layoutBitIndex,
            ConfigValidation.Field.TEXT_LENGTH to binding.layoutTextLength,
            ConfigValidation.Field.DECIMALS to binding.layoutDecimals,
            ConfigValidation.Field.DIGITS to binding.layoutDigits,
            ConfigValidation.Field.SCALE to binding.layoutScale,
            ConfigValidation.Field.OFFSET to binding.layoutOffset,
            ConfigValidation.Field.WRITE_FUNCTION to binding.layoutFunction,
            ConfigValidation.Field.ON_TEXT to binding.layoutOnText,
            ConfigValidation.Field.OFF_TEXT to binding.layoutOffText,
            ConfigValidation.Field.TEXT to binding.layoutText,
            ConfigValidation.Field.TARGET_PAGE to binding.layoutTargetPage,
            ConfigValidation.Field.POS_X to binding.layoutX,
            ConfigValidation.Field.POS_Y to binding.layoutY,
            ConfigValidation.Field.WIDTH to binding.layoutWidth,
            ConfigValidation.Field.HEIGHT to binding.layoutHeight,
            ConfigValidation.Field.BORDER_WIDTH to binding.layoutBorderWidth,
            ConfigValidation.Field.FONT_SIZE to binding.layoutFontSize,
            ConfigValidation.Field.SCALE_MIN to binding.layoutScaleMin,
            ConfigValidation.Field.SCALE_MAX to binding.layoutScaleMax,
            ConfigValidation.Field.NORMAL_LOW to binding.layoutNormalLow,
            ConfigValidation.Field.NORMAL_HIGH to binding.layoutNormalHigh,
            ConfigValidation.Field.DIVISIONS to binding.layoutDivisions,
        )

        binding.buttonCancel.setOnClickListener { dialog.dismiss() }
        binding.buttonSave.setOnClickListener {
            // Clears errors left by an earlier failed Save, so only the current verdict is shown.
            fields.values.forEach { it.error = null }
            val selectedType = selectedType(binding)
            // Assembled here and judged in WidgetValidator.
            val readOnly = !selectedType.isCoil && !kind.isWritable
            val readFn = if (readOnly) {
                ReadFunction.fromLabel(binding.inputFunction.text.toString())
            } else {
                widget.readFunction
            }
            // The dropdown is read as a write function only for an entry writing a non-bit type,
            // which is the case in which `refreshFunctionChoices` filled it with write functions.
            val writeFn =
                if (usesWriteFunction(isEntry, selectedType)) {
                    WriteFunction.fromLabel(binding.inputFunction.text.toString())
                } else {
                    widget.writeFunction
                }
            // Numeric inputs go in as raw strings, so `WidgetValidator` does all parsing and range
            // checks, and null text becomes "". Server and target page are matched by their
            // displayed name back to an id. An unmatched server keeps the old id, and an unmatched
            // page becomes "". Each image, colour, series, item and action comes from its draft,
            // not from a view.
            val candidate = WidgetForm(
                tag = binding.inputTag.text?.toString().orEmpty(),
                name = binding.inputName.text?.toString().orEmpty(),
                enabled = binding.switchEnabled.isChecked,
                serverId = servers.find { it.name == binding.inputServer.text.toString() }?.id
                    ?: widget.serverId,
                unitId = binding.inputSlaveId.text?.toString().orEmpty(),
                readFunction = readFn,
                writeFunction = writeFn,
                registerAddress = binding.inputRegisterAddress.text?.toString().orEmpty(),
                dataType = selectedType,
                bitIndex = binding.inputBitIndex.text.toString(),
                textLength = binding.inputTextLength.text?.toString().orEmpty(),
                decimals = binding.inputDecimals.text.toString(),
                digits = binding.inputDigits.text?.toString().orEmpty(),
                scaleFactor = binding.inputScale.text?.toString().orEmpty(),
                offset = binding.inputOffset.text?.toString().orEmpty(),
                onText = binding.inputOnText.text?.toString().orEmpty(),
                offText = binding.inputOffText.text?.toString().orEmpty(),
                bitBehaviour = BitBehaviour.fromLabel(binding.inputBehaviour.text.toString()),
                stateTextPosition = StateTextPosition.fromLabel(binding.inputStatePosition.text.toString()),
                onImage = draftOnImage.element,
                offImage = draftOffImage.element,
                onColor = draftOnColor.element,
                offColor = draftOffColor.element,
                text = binding.inputText.text?.toString().orEmpty(),
                targetPageId = pages.find { it.name == binding.inputTargetPage.text.toString() }?.id.orEmpty(),
                backgroundColor = draftBackground.element,
                textColor = draftText.element,
                borderWidth = binding.inputBorderWidth.text?.toString().orEmpty(),
                borderColor = draftBorder.element,
                font = WidgetFont.fromLabel(binding.inputFont.text.toString()),
                fontSize = binding.inputFontSize.text.toString(),
                fontStyle = FontStyle.fromLabel(binding.inputFontStyle.text.toString()),
                textAlign = TextAlign.fromLabel(binding.inputTextAlign.text.toString()),
                xDp = binding.inputX.text?.toString().orEmpty(),
                yDp = binding.inputY.text?.toString().orEmpty(),
                widthDp = binding.inputWidth.text?.toString().orEmpty(),
                heightDp = binding.inputHeight.text?.toString().orEmpty(),
                shapeKind = ShapeKind.fromLabel(binding.inputShapeKind.text.toString()),
                shapeMode = ShapeMode.fromLabel(binding.inputShapeMode.text.toString()),
                shapeRotation = ShapeRotation.fromLabel(binding.inputShapeRotation.text.toString()).degrees,
                scaleMin = binding.inputScaleMin.text?.toString().orEmpty(),
                scaleMax = binding.inputScaleMax.text?.toString().orEmpty(),
                normalLow = binding.inputNormalLow.text?.toString().orEmpty(),
                normalHigh = binding.inputNormalHigh.text?.toString().orEmpty(),
                scaleDivisions = binding.inputDivisions.text?.toString().orEmpty(),
                zoneLowColor = draftZoneLowColor.element,
                zoneNormalColor = draftZoneNormalColor.element,
                zoneHighColor = draftZoneHighColor.element,
                bodyColor = draftBodyColor.element,
                gaugeStyle = if (editsGauge) {
                    // For a gauge the shared dropdown holds gauge-style labels. For any other kind
                    // it holds axis labels, and the gauge style stays as it was.
                    GaugeStyle.fromLabel(binding.inputInstrumentStyle.text.toString())
                } else {
                    widget.gaugeStyle
                },
                axis = if (editsGauge) {
                    widget.axis
                } else {
                    // For any kind other than a gauge, the shared dropdown holds axis labels, so
                    // the axis is read here and the gauge style stays as it was.
                    Axis.fromLabel(binding.inputInstrumentStyle.text.toString())
                },
                needleColor = draftNeedleColor.element,
                series = draftSeries.toList(),
                items = draftItems.element,
                scaleMode = ScaleMode.fromLabel(binding.inputScaleMode.text.toString()),
                showGrid = binding.switchShowGrid.isChecked,
                gridColor = draftGridColor,
                trendPeriod = draftTrendPeriod,
                showLegend = binding.switchShowLegend.isChecked,
                showValues = binding.switchShowValues.isChecked,
                action = draftAction.element,
                sliderWrite = if (isSlider) {
                    // The slider-write dropdown is hidden for other kinds, so they keep the stored
                    // value.
                    SliderWrite.fromLabel(binding.inputSliderWrite.text.toString())
                } else {
                    widget.sliderWrite
                },
                imageId = if (kind.isPicture) draftImageId.element else widget.imageId,
                imageFit = if (kind.isPicture) {
                    // Only a picture widget shows the fit dropdown. Other kinds keep their stored
                    // fit, and their image id is never touched.
                    ImageFit.fromLabel(binding.groupPicture.inputImageFit.text.toString())
                } else {
                    widget.imageFit
                },
            )
            // The validator gets the original widget, the form and the sibling tags. It returns
            // either an `Invalid` verdict, which leaves the sheet open with the error shown, or
            // the finished `WidgetConfig`.
            when (val verdict = WidgetValidator.validate(widget, candidate, siblings)) {
                is ConfigValidation.Invalid -> attachError(binding.root, fields, verdict)
                is WidgetConfig -> {
                    // A newly chosen picture is saved together with the widget
                    // that uses it.
                    val added = chosen.element?.takeIf { it.id == verdict.imageId }
                    if (added != null && pictures != null) {
                        pictures.saveWith(verdict, added)
                    } else {
                        onSave(verdict)
                    }
                    // The sheet closes only after a successful save. A rejected form keeps it open
                    // for correction.
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    /** Opens the off-state image picker; the pick repaints both previews ([ShowOffImageLambda]). */
    internal fun showOffImagePicker(
        context: Context,
        draftOffImage: Ref.ObjectRef<BitImage>,
        draftOffColor: Ref.IntRef,
        binding: SheetWidgetSettingsBinding,
        draftOnImage: Ref.ObjectRef<BitImage>,
        draftOnColor: Ref.IntRef,
        @Suppress("UNUSED_PARAMETER") view: View?,
    ) {
        // Opens the image picker with the off state's current image and colour, so the picker can
        // preview in that colour.
        BitImagePickerSheet.show(context, context.getString(R.string.label_off_image), draftOffImage.element, draftOffColor.element,
            ShowOffImageLambda(draftOffImage, binding, draftOnImage, draftOnColor, draftOffColor))
    }

    /** Opens the bit entry's write action; the saved action is shown on its button ([SetActionAndRefresh]). */
    internal fun editWriteAction(
        context: Context,
        draftAction: Ref.ObjectRef<WriteAction>,
        servers: List<NetworkServer>,
        siblings: List<TagRef>,
        widget: WidgetConfig,
        binding: SheetWidgetSettingsBinding,
        @Suppress("UNUSED_PARAMETER") view: View?,
    ) {
        // The action can target any addressed, plottable sibling except this widget itself, which
        // `pickable` filters out by id.
        WriteActionDialog.show(
            context,
            draftAction.element,
            servers,
            pickable(siblings, widget.id),
            R.string.section_action,
            R.string.hint_write_action_button,
            true,
            SetActionAndRefresh(draftAction, binding, context),
        )
    }

    /**
     * Repaints both state previews tinted with their colours, the image button labels and the two
     * state colour swatches. Every value is read from its draft box, so calling it after any draft
     * change brings the whole image group up to date.
     */
    internal fun refreshImages(
        binding: SheetWidgetSettingsBinding,
        onImage: Ref.ObjectRef<BitImage>,
        onColor: Ref.IntRef,
        offImage: Ref.ObjectRef<BitImage>,
        offColor: Ref.IntRef,
    ) {
        tintedBitImage(binding.previewOnImage, onImage.element, onColor.element)
        tintedBitImage(binding.previewOffImage, offImage.element, offColor.element)
        binding.buttonOnImage.setText(onImage.element.label)
        binding.buttonOffImage.setText(offImage.element.label)
        swatch(binding.buttonOnColor, onColor.element, R.string.title_bit_on_color)
        swatch(binding.buttonOffColor, offColor.element, R.string.title_bit_off_color)
    }

    internal fun showAction(binding: SheetWidgetSettingsBinding, context: Context, action: Ref.ObjectRef<WriteAction>) {
        // Shows the action's summary with its trigger inside the button's label.
        binding.buttonAction.text = context.getString(
            R.string.label_action,
            action.element.summaryWithTrigger(),
        )
    }

    /**
     * Repaints all five gauge swatches from their boxes. The needle swatch is painted even while
     * its button is hidden for non-gauge kinds.
     */
    internal fun refreshZoneColors(
        binding: SheetWidgetSettingsBinding,
        lowColor: Ref.IntRef,
        normalColor: Ref.IntRef,
        highColor: Ref.IntRef,
        bodyColor: Ref.IntRef,
        needleColor: Ref.IntRef,
    ) {
        swatch(binding.buttonZoneLowColor, lowColor.element, R.string.label_zone_low_color)
        swatch(binding.buttonZoneNormalColor, normalColor.element, R.string.label_zone_normal_color)
        swatch(binding.buttonZoneHighColor, highColor.element, R.string.label_zone_high_color)
        swatch(binding.buttonBodyColor, bodyColor.element, R.string.label_body_color)
        swatch(binding.buttonNeedleColor, needleColor.element, R.string.label_needle_color)
    }

    /**
     * Repaints the background, text and border swatches. Like the other refresh helpers, it reads
     * only the boxes and keeps no state of its own.
     */
    internal fun refreshColors(
        binding: SheetWidgetSettingsBinding,
        background: Ref.IntRef,
        text: Ref.IntRef,
        border: Ref.IntRef,
    ) {
        swatch(binding.buttonBackgroundColor, background.element, R.string.label_background_color)
        swatch(binding.buttonTextColor, text.element, R.string.label_text_color)
        swatch(binding.buttonBorderColor, border.element, R.string.title_widget_border_color)
    }

    internal fun refreshItems(
        binding: SheetWidgetSettingsBinding,
        items: Ref.ObjectRef<List<ListItem>>,
        context: Context,
    ) {
        // With no rows the button invites editing. Otherwise it shows a count through the plural
        // resource, so 1 row and 3 rows can use different wording.
        binding.buttonEditItems.text = if (items.element.isEmpty()) {
            context.getString(R.string.action_edit_items)
        } else {
            context.resources.getQuantityString(R.plurals.list_row_count, items.element.size, items.element.size)
        }
    }

    /**
     * The dropdown holds labels, so the current type is found by turning its text back into a
     * `DataType`.
     */
    private fun selectedType(binding: SheetWidgetSettingsBinding): DataType =
        DataType.fromLabel(binding.inputDataType.text.toString())

    /**
     * For example, an entry with INT16 returns true and an entry with a bit type returns false.
     * Any kind other than ENTRY always returns false.
     */
    private fun usesWriteFunction(isEntry: Boolean, type: DataType): Boolean = isEntry && !type.isBit

    /**
     * Offers the write functions when an entry writes a register, or the read
     * functions when the widget only reads; otherwise the selector is hidden.
     */
    private fun refreshFunctionChoices(
        widget: WidgetConfig,
        binding: SheetWidgetSettingsBinding,
        context: Context,
        isEntry: Boolean,
        type: DataType,
    ) {
        // Writing is checked first, so an entry writing a register always gets the write list,
        // even when `readOnly` is also true. For example, a non-writable kind with INT16 has
        // `readOnly` true and `writable` false, so it gets the read list. A coil or a writable
        // kind that is not an entry with a register gets neither, and the selector is hidden.
        val readOnly = !(type.isCoil || widget.kind.isWritable)
        val writable = usesWriteFunction(isEntry, type)
        val visible = readOnly || writable
        binding.layoutFunction.visibility = if (visible) View.VISIBLE else View.GONE
        if (writable) {
            binding.layoutFunction.hint = context.getString(R.string.label_write_function)
            binding.inputFunction.setAdapter(
                ArrayAdapter(context, android.R.layout.simple_list_item_1, WriteFunction.entries.map { it.label }),
            )
            // Each refresh resets the selector to the widget's stored function. So changing the
            // data type drops a function picked earlier in this session.
            binding.inputFunction.setText(widget.writeFunction.label, false)
        } else if (readOnly) {
            binding.layoutFunction.hint = context.getString(R.string.label_read_function)
            binding.inputFunction.setAdapter(
                ArrayAdapter(context, android.R.layout.simple_list_item_1, ReadFunction.entries.map { it.label }),
            )
            binding.inputFunction.setText(widget.readFunction.label, false)
        }
    }

    /**
     * Works out which link fields apply from the current dropdown text, not from the stored
     * widget. That is why it is safe to call again after each data type or shape mode pick.
     */
    internal fun refresh(
        isModbus: Boolean,
        isShape: Boolean,
        binding: SheetWidgetSettingsBinding,
        isList: Boolean,
        context: Context,
        widget: WidgetConfig,
        isEntry: Boolean,
    ) {
        // A shape has nothing to read and write unless it is watching a bit,
        // so the binding card appears when there is one to bind.
        val linked = isModbus && (!isShape || ShapeMode.fromLabel(binding.inputShapeMode.text.toString()).needsBit)
        // When the widget has nothing to bind, the format group is hidden too and the rest is
        // skipped. The hidden fields keep whatever text they had, and Save still reads it.
        binding.groupLink.visibility = if (linked) View.VISIBLE else View.GONE
        if (!linked) {
            binding.groupFormat.visibility = View.GONE
            return
        }
        val type = selectedType(binding)
        // Only types that need a bit position show the bit index field, and only variable-length
        // types show the text length field.
        binding.layoutBitIndex.visibility = if (type.needsBitIndex) View.VISIBLE else View.GONE
        binding.layoutTextLength.visibility =
            if (type.isVariableLength) View.VISIBLE else View.GONE
        // Number formatting applies to numeric types, and never to a list.
        binding.groupFormat.visibility =
            if (RegisterCodec.isNumeric(type) && !isList) View.VISIBLE else View.GONE
        // Coil types address coils, so the address field's hint switches between a coil address
        // and a register address.
        binding.layoutRegisterAddress.hint = context.getString(
            if (type.isCoil) R.string.label_coil_address else R.string.label_register_address,
        )
        refreshFunctionChoices(widget, binding, context, isEntry, type)
        // The access and scale hints are recomputed last, after the function choices, so they
        // describe the type that is now selected.
        binding.textAccessHint.text = accessHint(context, widget.kind, type)
        binding.textScaleHint.text = scaleHint(context, binding)
    }

    /** Addressed, plottable tags other than the widget itself. */
    private fun pickable(all: List<TagRef>, except: String): List<TagRef> =
        all.filter { it.widget.hasAddress && it.widget.dataType.isPlottable && it.widget.id != except }

    /** Repaints one colour swatch with its label. */
    private fun swatch(button: MaterialButton, color: Int, labelRes: Int) {
        // Gets the label text from the button's own context, so callers only pass a resource id.
        paintSwatch(button, color, button.context.getString(labelRes))
    }

    /** Fills in the chart section: its series list, grid, legend and trend period. */
    private fun bindChart(
        context: Context,
        binding: SheetWidgetSettingsBinding,
        widget: WidgetConfig,
        servers: List<NetworkServer>,
        siblings: List<TagRef>,
        series: MutableList<ChartSeries>,
        gridColor: () -> Int,
        setGridColor: (Int) -> Unit,
        period: () -> TrendPeriod,
        setPeriod: (TrendPeriod) -> Unit,
    ) {
        // Trend is the only chart kind with a time window. Every chart kind shares the scale mode,
        // grid, legend and value settings.
        val isTrend = widget.kind == WidgetKind.TREND
        binding.inputScaleMode.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, ScaleMode.entries.map { it.label }),
        )
        binding.inputScaleMode.setText(widget.scaleMode.label, false)

        binding.switchShowGrid.isChecked = widget.showGrid
        binding.switchShowLegend.isChecked = widget.showLegend
        binding.switchShowValues.isChecked = widget.showValues

        // A trend has a time window, stated in plain words below its button.
        binding.buttonTrendPeriod.visibility = if (isTrend) View.VISIBLE else View.GONE
        binding.textWindowHint.visibility = if (isTrend) View.VISIBLE else View.GONE
        // The show-values switch is hidden for a trend. Its checked state is still saved, and it
        // starts from `widget.showValues` whether or not it is visible.
        binding.switchShowValues.visibility = if (isTrend) View.GONE else View.VISIBLE
        if (isTrend) {
            // The period is read through the getter each time, so the button and hint always show
            // the latest value handed to `setPeriod`.
            showPeriod(binding, context, period)
            binding.buttonTrendPeriod.setOnClickListener {
                TrendPeriodDialog.show(context, period(), BindChartPeriodLambda(setPeriod, binding, context, period))
            }
        }

        // Paints the grid swatch once from the getter. The picker callback gets the setter and the
        // getter so it can store the pick and repaint.
        paintGrid(binding, gridColor, context)
        binding.buttonGridColor.setOnClickListener {
            ColorPickerSheet.show(context, context.getString(R.string.label_grid_color), gridColor(),
                onPicked = BindChartGridColorLambda(setGridColor, binding, gridColor, context))
        }

        // The eligible tags are worked out once per sheet, and both the row editor and the add
        // dialog use this same list.
        val eligible = pickable(siblings, widget.id)
        // The rows lambda reaches itself through this holder to rebuild the rows after each
        // edit, add and delete.
        val refreshSeries = Ref.ObjectRef<(() -> Unit)?>()
        refreshSeries.element = BindChartSeriesRowsLambda(binding, series, context, servers, eligible, refreshSeries)
        // Builds the initial rows. Any later rebuild goes through the same holder.
        refreshSeries.element?.invoke()

        binding.buttonAddSeries.setOnClickListener {
            // A new series takes the next index and is appended.
            ChartSeriesDialog.show(context, null, series.size, servers, eligible, BindChartAddLambda(series, refreshSeries))
        }
    }

    /** Shows the trend period and the span of time it covers. */
    internal fun showPeriod(
        binding: SheetWidgetSettingsBinding,
        context: Context,
        period: () -> TrendPeriod,
    ) {
        // The button shows the period's label. The hint below it spells out its `sampleMs` through
        // `sampleSpan`.
        binding.buttonTrendPeriod.text =
            context.getString(R.string.label_trend_period, period().label)
        binding.textWindowHint.text = context.getString(
            R.string.hint_trend_window,
            sampleSpan(context, period().sampleMs.toLong()),
        )
    }

    /**
     * Repaints the grid swatch with the value the getter returns now.
     */
    internal fun paintGrid(binding: SheetWidgetSettingsBinding, gridColor: () -> Int, context: Context) {
        paintSwatch(binding.buttonGridColor, gridColor(), context.getString(R.string.label_grid_color))
    }

    /**
     * Fills in the picture section, and keeps the preview and the summary true
     * to whatever is chosen — including a choice that has not been saved.
     */
    private fun bindPicture(
        context: Context,
        binding: SheetWidgetSettingsBinding,
        sheet: Dialog,
        widget: WidgetConfig,
        pictures: Pictures?,
        current: () -> ProjectImage?,
        isNew: () -> Boolean,
        onChosen: (ProjectImage) -> Unit,
    ) {
        // The picture controls live in an included layout, reached through its own binding.
        val pictureGroup = binding.groupPicture

        // How the picture is scaled to its box.
        pictureGroup.inputImageFit.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, ImageFit.entries.map { it.label }),
        )
        // The fit dropdown starts from the widget's stored fit. Save reads it back only for
        // picture kinds.
        pictureGroup.inputImageFit.setText(widget.imageFit.label, false)

        // The preview is decoded at about the size it is shown at, not at the
        // picture's full resolution.
        val dm = context.resources.displayMetrics
        // The preview target is the full screen width by 140 dp tall. For example, at density 2.75
        // that is 140 × 2.75 = 385 px high. The sample size is always worked out with FIT,
        // whatever fit the widget uses.
        val previewWidth = dm.widthPixels
        val previewHeight = (PREVIEW_HEIGHT_DP * dm.density).toInt()

        // Shows the current picture, or the "none chosen" text, before any import is attempted.
        bindPictureRefresh(current, pictureGroup, previewWidth, previewHeight, context, isNew)

        // Choosing a picture needs a project to import it into.
        pictureGroup.buttonChoosePicture.isEnabled = pictures != null
        pictureGroup.buttonChoosePicture.setOnClickListener {
            // On success the imported picture is recorded through `onChosen` and the preview is
            // redrawn. On failure the message appears in a snackbar on the sheet's window, or on
            // the sheet's root view if the dialog has no window.
            pictures?.choose(
                BindPictureChosenLambda(sheet, onChosen, current, pictureGroup, previewWidth, previewHeight, context, isNew),
                { message -> Snackbar.make(sheet.window?.decorView ?: binding.root, message, Snackbar.LENGTH_LONG).show() },
            )
        }
    }

    /** Shows the current picture's preview and summary, or the "none chosen" text. */
    internal fun bindPictureRefresh(
        current: () -> ProjectImage?,
        pictureGroup: SheetWidgetPictureBinding,
        previewWidth: Int,
        previewHeight: Int,
        context: Context,
        isNew: () -> Boolean,
    ) {
        // The lambda is asked each time, so a picture imported after the sheet opened is shown on
        // the next refresh.
        val image = current()
        if (image == null) {
            pictureGroup.previewPicture.setImageDrawable(null)
            pictureGroup.textPictureSummary.setText(R.string.picture_none_chosen)
            return
        }
        // The picture is decoded at a sample size derived from its pixel size and the preview box,
        // so a large picture is not decoded at full resolution just for the preview.
        val sample = PictureImport.displaySample(
            image.widthPx, image.heightPx, previewWidth, previewHeight, ImageFit.FIT,
        )
        pictureGroup.previewPicture.setImageBitmap(PictureLoader.decode(image, sample))
        // A MIME type with a known format shows that format's label. Any other type is shown as
        // the raw MIME string.
        val format = PictureImport.Format.fromMimeType(image.mimeType)?.label ?: image.mimeType
        // The size is shown in whole KiB, rounded up: 1 byte and 1024 bytes both show 1, 1025
        // bytes shows 2, and 0 bytes shows 0.
        val text = context.getString(
            R.string.picture_summary,
            image.widthPx,
            image.heightPx,
            format,
            (image.bytes.size + 1023) / 1024,
        )
        // A picture imported but not yet saved gets the "unsaved" wording around the same summary.
        pictureGroup.textPictureSummary.text = if (isNew()) {
            context.getString(R.string.picture_chosen_unsaved, text)
        } else {
            text
        }
    }

    /** A duration in the largest unit that fits it. */
    private fun sampleSpan(context: Context, totalMs: Long): String {
        // Integer division drops the remainder at each step. For example, 500 ms gives "500 ms",
        // 1500 ms gives 1 second, 90000 ms gives 1 minute 30 seconds, and 5400000 ms gives 1 hour
        // 30 minutes.
        val seconds = totalMs / 1000
        return when {
            seconds < 1 -> context.getString(R.string.span_millis, totalMs)
            seconds < 60 -> context.getString(R.string.span_seconds, seconds)
            seconds < 3600 -> context.getString(R.string.span_minutes, seconds / 60, seconds % 60)
            else -> context.getString(R.string.span_hours, seconds / 3600, seconds % 3600 / 60)
        }
    }

    /**
     * Order matters: the coil checks come before the bit-index checks, and both come before the
     * register-count cases, so the first matching branch decides. INT32_LE and FLOAT_SWAPPED get
     * the swapped hint with their register count. Every other type gets the plural register-count
     * hint.
     */
    private fun accessHint(context: Context, kind: WidgetKind, type: DataType): String = when {
        type.isCoil && kind.isWritable -> context.getString(R.string.hint_access_coil_write)
        type.isCoil -> context.getString(R.string.hint_access_coil_read)
        type.needsBitIndex && kind.isWritable -> context.getString(R.string.hint_access_bit_write)
        type.needsBitIndex -> context.getString(R.string.hint_access_bit_read)
        type == DataType.NONE -> context.getString(R.string.hint_type_none)
        type != DataType.INT32_LE && type != DataType.FLOAT_SWAPPED -> context.resources.getQuantityString(
            R.plurals.hint_type_registers,
            type.registerCount,
            type.registerCount,
        )
        else -> context.getString(R.string.hint_type_swapped, type.registerCount)
    }

    private fun scaleHint(context: Context, binding: SheetWidgetSettingsBinding): String {
        // Blank or unparsable inputs fall back to neutral values (0 decimals, factor 1, offset 0,
        // 0 digits), so a half-typed form still yields a hint.
        val decimals = binding.inputDecimals.text.toString().toIntOrNull() ?: 0
        val factor = binding.inputScale.text?.toString()?.trim()?.toDoubleOrNull() ?: 1.0
        val offset = binding.inputOffset.text?.toString()?.trim()?.toDoubleOrNull() ?: 0.0
        val extra = binding.inputDigits.text?.toString()?.trim()?.toIntOrNull() ?: 0
        // A zero factor leaves the hint empty instead of formatting a sample with it.
        if (factor == 0.0) return ""
        // Formats a raw UINT16 reading of 1234 with the form's current settings, so the hint shows
        // what such a reading would display as.
        val sample = RegisterCodec.format(
            DataType.UINT16,
            RegisterCodec.Format(decimals, extra, factor, offset),
            intArrayOf(1234),
        )
        return context.getString(R.string.hint_scale, sample)
    }

    /** 2.0 reads as 2; only fractional numbers keep their point. */
    private fun trimNumber(value: Double): String =
        if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()

    private fun attachError(
        root: View,
        fields: Map<ConfigValidation.Field, TextInputLayout>,
        invalid: ConfigValidation.Invalid,
    ) {
        // `isShown` is true only when the layout and all its ancestors are visible. An error for a
        // field in a hidden group, or for a field not in the map, goes to a snackbar instead.
        val layout = fields[invalid.field]?.takeIf { it.isShown }
        if (layout == null) {
            Snackbar.make(root, invalid.message, Snackbar.LENGTH_SHORT).show()
        } else {
            // The error is placed on the layout and focus moves there, so the user lands on the
            // field to correct.
            layout.error = invalid.message
            layout.requestFocus()
        }
    }
}
