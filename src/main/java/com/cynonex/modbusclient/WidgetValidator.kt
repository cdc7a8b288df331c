/*
 * Checks the raw strings of a widget edit form and either builds an updated WidgetConfig by
 * copying the accepted values onto a base config, or returns the first field fault as a
 * ConfigValidation.Invalid. validate runs its checks in a fixed order: tag, then name, geometry,
 * appearance and an optional scale. It then branches by widget kind into shape, chart, picture,
 * non-Modbus or the full register path. The private validators return Any, which is either a small
 * holder (Box, Style, Scale) or an Invalid, and the caller tests with `is Invalid` before casting.
 * withStyle, withScale and withAction layer their fields onto the copy last, while canDrawAs,
 * writeFunctionFor and itemsFor are standalone queries over kinds and stored configs.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.ConfigValidation.Invalid
import com.cynonex.modbusclient.modbus.ModbusProtocol

/**
 * Turns the raw strings in [WidgetForm] into either a configured [WidgetConfig]
 * or a single field fault.
 */
object WidgetValidator {

    /** Whether a widget of [kind] can show a register of [type]. */
    fun canDrawAs(kind: WidgetKind, type: DataType): Boolean =
        kind.isModbus && !kind.isDefinitionOnly && !kind.isChart && (!kind.isBitDriven || type.isBit) &&
            (!kind.isScaled || RegisterCodec.isNumeric(type)) &&
            (kind != WidgetKind.ENTRY || RegisterCodec.isWritable(type)) &&
            (!kind.isList || type == DataType.INT16 || type == DataType.NONE)

    /** An entry wider than its write function allows is written with FC 0x10 instead. */
    fun writeFunctionFor(kind: WidgetKind, widget: WidgetConfig): WriteFunction = when {
        // Kinds other than ENTRY get their stored function back unchanged, however many registers
        // the type spans.
        kind != WidgetKind.ENTRY -> widget.writeFunction
        // Bit types keep their stored function, so the register-width test below never applies to
        // them.
        widget.dataType.isBit -> widget.writeFunction
        // Example: a widget whose registerCount is 2 with a write function whose maxRegisters is 1
        // is switched to MULTIPLE, while a count of 1 keeps the stored function.
        widget.registerCount > widget.writeFunction.maxRegisters -> WriteFunction.MULTIPLE
        else -> widget.writeFunction
    }

    /** A list always has at least one row to show. */
    fun itemsFor(kind: WidgetKind, widget: WidgetConfig): List<ListItem> = when {
        // Non-list kinds return their items as stored, even when that list is empty.
        !kind.isList -> widget.items
        // A list with rows keeps them, and only an empty list falls through to the single default
        // row with value 0.
        widget.items.isNotEmpty() -> widget.items
        else -> listOf(ListItem("Item 1", 0))
    }

    /**
     * Returns the configured [WidgetConfig], or the first [ConfigValidation.Invalid]
     * found in the form.
     */
    fun validate(base: WidgetConfig, form: WidgetForm, others: List<TagRef> = emptyList()): Any {
        // The tag is trimmed before every check and stored trimmed, so " P1 " is validated and
        // saved as "P1".
        val tag = form.tag.trim()
        if (tag.isEmpty()) return Invalid(ConfigValidation.Field.TAG, "Tag is required")
        if (tag.length > WidgetConfig.MAX_TAG_LENGTH) {
            return Invalid(ConfigValidation.Field.TAG, "At most 24 characters")
        }
        // The tag must also be unique among the other widgets of the project.
        TagName.reject(tag)?.let { return Invalid(ConfigValidation.Field.TAG, it) }
        // The widget being edited is skipped by id, so saving it again under its own tag is not a
        // clash. The match ignores case, so "Pump" clashes with "pump", and only the first clash
        // found is reported.
        others.firstOrNull { it.widget.id != base.id && it.widget.tag.equals(tag, ignoreCase = true) }
            ?.let { clash ->
                return Invalid(
                    ConfigValidation.Field.TAG,
                    "\"$tag\" is already used on page \"${clash.pageName}\""
                )
            }
        // The name may be empty, because only its maximum length is enforced.
        val name = form.name.trim()
        if (name.length > WidgetConfig.MAX_NAME_LENGTH) {
            return Invalid(ConfigValidation.Field.NAME, "At most 24 characters")
        }

        // Geometry is checked before appearance, so when both are bad only the geometry fault is
        // returned.
        val geometry = validateGeometry(form)
        if (geometry is Invalid) return geometry
        // This cast holds because validateGeometry returns only a Box or an Invalid, and the
        // Invalid case has already returned.
        val box = geometry as Box
        val appearance = validateAppearance(form)
        if (appearance is Invalid) return appearance
        val style = appearance as Style
        // band stays null for kinds that are not scaled, and withScale then leaves the scale
        // fields as they are on base.
        var band: Scale? = null
        if (base.kind.isScaled) {
            val scale = validateScale(form)
            if (scale is Invalid) return scale
            band = scale as Scale
        }

        // A shape whose mode needs no bit skips the Modbus fields entirely.
        val shaping = base.copy(
            shapeKind = form.shapeKind,
            shapeMode = form.shapeMode,
            shapeRotation = form.shapeRotation
        )
        // A shape whose mode needs no bit keeps only tag, name, enabled, colours and the shape
        // fields, plus position, style and any scale. Slave ID, address and type are never parsed
        // for it.
        if (base.kind == WidgetKind.SHAPE && !form.shapeMode.needsBit) {
            return withScale(withStyle(
                shaping.copy(tag = tag, name = name, enabled = form.enabled,
                    onColor = form.onColor, offColor = form.offColor), box, style
            ), band, form)
        }

        // Charts parse their own scale fields in validateChart, and each chart trace carries its
        // own register settings.
        if (base.kind.isChart) {
            return validateChart(base, form, tag, name, box, style)
        }

        // A picture holds an image, not a register, so it asks for no slave ID or address.
        if (base.kind.isPicture) {
            // The image id is trimmed before it is stored. No scale or action is applied on this
            // path.
            return withStyle(
                base.copy(tag = tag, name = name, enabled = form.enabled,
                    imageId = form.imageId.trim(), imageFit = form.imageFit), box, style
            )
        }

        // Charts and pictures have already returned above, so only the remaining kinds without
        // Modbus reach validateNonModbus.
        if (!base.kind.isModbus) return validateNonModbus(base, form, tag, name, box, style)

        // An empty or non-numeric entry such as "abc" gives null from toIntOrNull and is reported
        // as not a number.
        val unitId = form.unitId.trim().toIntOrNull()
            ?: return Invalid(ConfigValidation.Field.UNIT_ID, "Slave ID must be a number")
        // The bounds come from ModbusProtocol, and the message names them as 1 and 247.
        if (unitId !in ModbusProtocol.MIN_UNIT_ID..ModbusProtocol.MAX_UNIT_ID) return Invalid(ConfigValidation.Field.UNIT_ID, "Slave ID must be between 1 and 247")

        val address = form.registerAddress.trim().toIntOrNull()
            ?: return Invalid(ConfigValidation.Field.REGISTER_ADDRESS, "Address must be a number")
        // Both ends are inclusive, so 0 and 10000 are accepted.
        if (address !in 0..10000) {
            return Invalid(ConfigValidation.Field.REGISTER_ADDRESS, "Address must be between 0 and 10000")
        }

        val type = form.dataType
        // The bit index is parsed only for types that need it, and otherwise the base's earlier
        // value is kept unchanged on the config.
        val bitIndex = if (type.needsBitIndex) {
            val parsed = form.bitIndex.trim().toIntOrNull()
                ?: return Invalid(ConfigValidation.Field.BIT_INDEX, "Bit index must be a number")
            // The range 0 to 15 covers one position for each bit of a 16-bit register.
            if (parsed !in 0..15) return Invalid(ConfigValidation.Field.BIT_INDEX, "Bit index must be between 0 and 15")
            parsed
        } else {
            base.bitIndex
        }

        // A variable-length type is the only one whose width is chosen here, so
        // it is the only one that has to be bounded here as well.
        val length = if (type.isVariableLength) {
            // Only variable-length types read the length field, and a blank field fails as not a
            // number.
            val parsed = form.textLength.trim().toIntOrNull()
                ?: return Invalid(ConfigValidation.Field.TEXT_LENGTH, "Length must be a number")
            // Both ends are inclusive, so a length of 0 is refused.
            if (parsed !in 1..123) {
                return Invalid(ConfigValidation.Field.TEXT_LENGTH, "Length must be between 1 and 123 registers")
            }
            parsed
        } else {
            // Fixed-width types keep the base's stored length, but span below uses their
            // registerCount instead.
            base.textLengthRegisters
        }

        // The span the type really occupies, so a wide value near the top of the
        // map is refused. A coil is addressed one bit at a time.
        val span = if (type.isVariableLength) length else type.registerCount
        // Example: address 9999 with a span of 2 ends at 10000 and passes, while address 10000
        // with a span of 2 ends at 10001 and is refused. Coils skip this test, and a
        // variable-length type reports the fault on the length field because that is the value the
        // user chose.
        if (!type.isCoil && address + span - 1 > 10000) {
            val field = if (type.isVariableLength) ConfigValidation.Field.TEXT_LENGTH
            else ConfigValidation.Field.REGISTER_ADDRESS
            return Invalid(
                field,
                "${type.label} covers $span registers, so the last address would be ${address + span - 1} (max 10000)"
            )
        }

        // Only numeric types parse decimals, digits, scale and offset from the form, and the other
        // types keep the base's values for all four.
        val numeric = RegisterCodec.isNumeric(type)
        val decimals: Int
        val digits: Int
        val factor: Double
        val addend: Double
        if (numeric) {
            // The four fields are checked in this order, and the first one that fails is the only
            // fault returned.
            decimals = form.decimals.trim().toIntOrNull()
                ?: return Invalid(ConfigValidation.Field.DECIMALS, "Decimals must be a number")
            if (decimals !in 0..4) {
                return Invalid(ConfigValidation.Field.DECIMALS, "Decimals must be between 0 and 4")
            }
            digits = form.digits.trim().toIntOrNull()
                ?: return Invalid(ConfigValidation.Field.DIGITS, "Digits must be a number")
            if (digits !in 0..10) return Invalid(ConfigValidation.Field.DIGITS, "Digits must be between 0 and 10")
            factor = form.scaleFactor.trim().toDoubleOrNull()
                ?: return Invalid(ConfigValidation.Field.SCALE, "Scale factor must be a number")
            if (factor == 0.0 || factor.isInfinite() || factor.isNaN()) {
                return Invalid(ConfigValidation.Field.SCALE, "Scale factor cannot be zero")
            }
            addend = form.offset.trim().toDoubleOrNull()
                ?: return Invalid(ConfigValidation.Field.OFFSET, "Offset must be a number")
            // The offset may be zero or negative, and only non-finite values are refused.
            if (addend.isInfinite() || addend.isNaN()) {
                return Invalid(ConfigValidation.Field.OFFSET, "Offset must be a number")
            }
        } else {
            decimals = base.decimals
            digits = base.digits
            factor = base.scaleFactor
            addend = base.offset
        }

        // The state texts keep the base's values unless the widget is a bit widget, which replaces
        // them from the form below.
        var onText = base.onText
        var offText = base.offText
        // This type check comes after the numeric fields, so a bad decimals entry is reported
        // before a wrong data type.
        if (base.kind.isBitDriven && !type.isBit) {
            return Invalid(ConfigValidation.Field.DATA_TYPE, "A widget driven by one bit needs Coil or Bit in register")
        }
        if (base.kind.isScaled && !numeric) {
            return Invalid(
                ConfigValidation.Field.DATA_TYPE, "${type.label} has no number to plot — pick a numeric type"
            )
        }
        if (base.kind.isBitWidget) {
            onText = form.onText.trim()
            offText = form.offText.trim()
            // Both texts are measured after trimming, and the on text is checked first.
            if (onText.length > WidgetConfig.MAX_STATE_TEXT_LENGTH) return Invalid(ConfigValidation.Field.ON_TEXT, "At most 12 characters")
            if (offText.length > WidgetConfig.MAX_STATE_TEXT_LENGTH) return Invalid(ConfigValidation.Field.OFF_TEXT, "At most 12 characters")
        }

        if (base.kind == WidgetKind.ENTRY) {
            // This check applies to any type that RegisterCodec does not count as writable,
            // although the message names None.
            if (!RegisterCodec.isWritable(type)) {
                return Invalid(ConfigValidation.Field.DATA_TYPE, "Data type None cannot be written")
            }
            // FC 0x06 writes a single register, so a wider type needs FC 0x10.
            if (!type.isBit && span > form.writeFunction.maxRegisters) {
                // Here the form is refused rather than changed, whereas writeFunctionFor switches
                // a stored entry to MULTIPLE. Example: a span of 2 with a function whose
                // maxRegisters is 1 fails on the write function field.
                return Invalid(
                    ConfigValidation.Field.WRITE_FUNCTION,
                    "${type.label} needs $span registers — FC 0x06 writes one, use FC 0x10"
                )
            }
        }

        // These list rules match canDrawAs, which allows only INT16 or NONE for list kinds.
        if (base.kind.isList) {
            if (type != DataType.INT16 && type != DataType.NONE) {
                return Invalid(
                    ConfigValidation.Field.DATA_TYPE,
                    "A list is ${DataType.INT16.label}, or ${DataType.NONE.label} to read and write nothing at all"
                )
            }
            // ListItem.reject checks the whole list before the per-row checks run.
            ListItem.reject(form.items)?.let { refusal ->
                return Invalid(ConfigValidation.Field.ITEMS, refusal)
            }
            // Rows are checked in order, and the first row with a trimmed label over
            // MAX_LABEL_LENGTH or a value outside -32768 to 32767 is reported. For example, 40000
            // is refused.
            for (item in form.items) {
                if (item.label.trim().length > ListItem.MAX_LABEL_LENGTH) {
                    return Invalid(
                        ConfigValidation.Field.ITEMS,
                        "\"${item.displayLabel()}\" is longer than 40 characters"
                    )
                }
                if (item.value !in Short.MIN_VALUE..Short.MAX_VALUE) {
                    return Invalid(
                        ConfigValidation.Field.ITEMS,
                        "${item.value} is outside Int16 — rows run from ${Short.MIN_VALUE} to ${Short.MAX_VALUE}"
                    )
                }
            }
        }

        // withStyle writes the same box values again, withScale adds the band only when one was
        // validated, and withAction sets the action only for BIT_ENTRY. Fields not listed, such as
        // text or imageId, keep their base values, and form.items are stored as given.
        return withAction(
            withScale(
                withStyle(
                    base.copy(
                        tag = tag,
                        name = name,
                        enabled = form.enabled,
                        xDp = box.x, yDp = box.y, widthDp = box.width, heightDp = box.height,
                        serverId = form.serverId,
                        unitId = unitId,
                        readFunction = form.readFunction,
                        writeFunction = form.writeFunction,
                        registerAddress = address,
                        dataType = type,
                        bitIndex = bitIndex,
                        textLengthRegisters = length,
                        decimals = decimals, digits = digits, scaleFactor = factor, offset = addend,
                        onText = onText,
                        offText = offText,
                        stateTextPosition = form.stateTextPosition,
                        bitBehaviour = form.bitBehaviour,
                        onImage = form.onImage,
                        offImage = form.offImage,
                        onColor = form.onColor,
                        offColor = form.offColor,
                        shapeKind = form.shapeKind,
                        shapeMode = form.shapeMode,
                        shapeRotation = form.shapeRotation,
                        items = form.items
                    ), box, style
                ), band, form
            ), form
        )
    }

    /** Position and size, in dp. */
    private data class Box(val x: Int, val y: Int, val width: Int, val height: Int)

    /** Colours, border and font of a widget. */
    private data class Style(
        val background: Int,
        val text: Int,
        val borderWidth: Int,
        val borderColor: Int,
        val font: com.cynonex.modbusclient.WidgetFont,
        val fontSize: Int,
        val fontStyle: FontStyle,
        val textAlign: com.cynonex.modbusclient.TextAlign
    )

    /**
     * Every successful path of validate passes through here, so position, size, colours, border
     * and font always come from the checked Box and Style.
     */
    private fun withStyle(widget: WidgetConfig, box: Box, style: Style): WidgetConfig = widget.copy(
        xDp = box.x, yDp = box.y, widthDp = box.width, heightDp = box.height,
        backgroundColor = style.background, textColor = style.text,
        borderWidthDp = style.borderWidth, borderColor = style.borderColor,
        font = style.font, fontSizeSp = style.fontSize, fontStyle = style.fontStyle, textAlign = style.textAlign
    )

    /** A checked scale, ready to be written onto the widget. */
    private data class Scale(
        val min: Double,
        val max: Double,
        val low: Double,
        val high: Double,
        val divisions: Int
    )

    /** Returns a [Scale], or the first fault in the scale fields. */
    private fun validateScale(form: WidgetForm): Any {
        /**
         * Minimum and maximum are parsed first, and each one reports a parse failure on its own
         * field.
         */
        val min = form.scaleMin.trim().toDoubleOrNull()
            ?: return Invalid(ConfigValidation.Field.SCALE_MIN, "Minimum must be a number")
        val max = form.scaleMax.trim().toDoubleOrNull()
            ?: return Invalid(ConfigValidation.Field.SCALE_MAX, "Maximum must be a number")
        /**
         * "NaN" and "Infinity" parse as doubles, so they are caught here, and the fault goes to
         * SCALE_MAX even when only the minimum is bad.
         */
        if (min.isInfinite() || min.isNaN() || max.isInfinite() || max.isNaN()) {
            return Invalid(ConfigValidation.Field.SCALE_MAX, "The scale must be two ordinary numbers")
        }
        /**
         * Equal bounds are refused, so 0 to 0 fails.
         */
        if (min >= max) return Invalid(ConfigValidation.Field.SCALE_MAX, "Maximum must be greater than the minimum")

        val low = form.normalLow.trim().toDoubleOrNull()
            ?: return Invalid(ConfigValidation.Field.NORMAL_LOW, "Lower limit must be a number")
        val high = form.normalHigh.trim().toDoubleOrNull()
            ?: return Invalid(ConfigValidation.Field.NORMAL_HIGH, "Upper limit must be a number")
        /**
         * The order of the limits is checked before their position in the scale. Example: with a
         * scale of 0 to 100, limits of 20 and 80 pass, limits of 80 and 20 fail on NORMAL_HIGH,
         * and a low limit of -5 fails on NORMAL_LOW.
         */
        if (low > high) return Invalid(ConfigValidation.Field.NORMAL_HIGH, "The upper limit cannot be below the lower one")
        if (low < min || low > max) {
            return Invalid(ConfigValidation.Field.NORMAL_LOW, "Lower limit must be inside the scale")
        }
        if (high < min || high > max) {
            return Invalid(ConfigValidation.Field.NORMAL_HIGH, "Upper limit must be inside the scale")
        }

        /**
         * Divisions must be a whole number from 1 to 20, with both ends inclusive.
         */
        val divisions = form.scaleDivisions.trim().toIntOrNull()
            ?: return Invalid(ConfigValidation.Field.DIVISIONS, "Divisions must be a number")
        if (divisions !in 1..20) {
            return Invalid(ConfigValidation.Field.DIVISIONS, "Divisions must be between 1 and 20")
        }
        return Scale(min, max, low, high, divisions)
    }

    /** Lays the scale and its colours on only when one was validated. */
    private fun withScale(widget: WidgetConfig, band: Scale?, form: WidgetForm): WidgetConfig {
        // A null band returns the widget untouched, and otherwise the zone, body, needle, gauge,
        // axis and slider settings are taken from the form without further checks.
        if (band == null) return widget
        return widget.copy(
            scaleMin = band.min, scaleMax = band.max,
            normalLow = band.low, normalHigh = band.high,
            scaleDivisions = band.divisions,
            zoneLowColor = form.zoneLowColor, zoneNormalColor = form.zoneNormalColor,
            zoneHighColor = form.zoneHighColor,
            bodyColor = form.bodyColor, needleColor = form.needleColor,
            gaugeStyle = form.gaugeStyle, axis = form.axis,
            sliderWrite = form.sliderWrite
        )
    }

    /**
     * A chart has no normal band. It checks its scale, divisions, trend window, trace count and
     * each trace, in that order.
     */
    private fun validateChart(
        base: WidgetConfig, form: WidgetForm, tag: String, name: String, box: Box, style: Style
    ): Any {
        val min = form.scaleMin.trim().toDoubleOrNull()
            ?: return Invalid(ConfigValidation.Field.SCALE_MIN, "Minimum must be a number")
        val max = form.scaleMax.trim().toDoubleOrNull()
            ?: return Invalid(ConfigValidation.Field.SCALE_MAX, "Maximum must be a number")
        // Non-finite bounds and min >= max are refused together under one message on SCALE_MAX.
        if (min.isInfinite() || min.isNaN() || max.isInfinite() || max.isNaN() || min >= max) {
            return Invalid(ConfigValidation.Field.SCALE_MAX, "Maximum must be greater than the minimum")
        }
        val divisions = form.scaleDivisions.trim().toIntOrNull()
            ?: return Invalid(ConfigValidation.Field.DIVISIONS, "Divisions must be a number")
        if (divisions !in 1..20) return Invalid(ConfigValidation.Field.DIVISIONS, "Divisions must be between 1 and 20")
        // The amount is already a number here, and 1 to 999 is counted in the period's own unit.
        if (form.trendPeriod.amount !in 1..999) {
            return Invalid(
                ConfigValidation.Field.TREND_PERIOD,
                "The window must be between 1 and 999 ${form.trendPeriod.unit.label}"
            )
        }
        // The limit comes from ChartSeries.MAX_PER_WIDGET, and the message names it as 8.
        if (form.series.size > ChartSeries.MAX_PER_WIDGET) {
            return Invalid(ConfigValidation.Field.SERIES, "At most 8 tags on one chart")
        }

        // forEachIndexed is inline, so the return leaves validateChart with the first faulty
        // trace.
        form.series.forEachIndexed { index, series ->
            faultIn(series, index)?.let { return it }
        }

        // The chart keeps the base's own register fields, because each trace supplies its own
        // address and type.
        return withStyle(
            base.copy(
                tag = tag, name = name, enabled = form.enabled,
                scaleMin = min, scaleMax = max, scaleDivisions = divisions,
                series = form.series,
                scaleMode = form.scaleMode,
                showGrid = form.showGrid, gridColor = form.gridColor,
                trendPeriod = form.trendPeriod, showLegend = form.showLegend,
                showValues = form.showValues
            ), box, style
        )
    }

    /** The first fault in one chart trace, or null when it can be plotted. */
    private fun faultIn(trace: ChartSeries, index: Int): Invalid? {
        // The prefix counts from one, so the trace at index 0 is reported as "Tag 1 (...)".
        val prefix = "Tag ${index + 1} (${trace.displayLabel(index)})"
        // The label is measured as given, without trimming.
        if (trace.label.length > ChartSeries.MAX_LABEL_LENGTH) {
            return Invalid(ConfigValidation.Field.SERIES, "$prefix: at most 24 characters")
        }
        if (trace.unitId !in ModbusProtocol.MIN_UNIT_ID..ModbusProtocol.MAX_UNIT_ID) {
            return Invalid(ConfigValidation.Field.SERIES, "$prefix: slave ID is out of range")
        }
        if (trace.registerAddress !in 0..10000) {
            return Invalid(ConfigValidation.Field.SERIES, "$prefix: address is out of range")
        }
        // Variable-length types and NONE are refused, and every other type is accepted for
        // plotting.
        if (trace.dataType.isVariableLength || trace.dataType == DataType.NONE) {
            return Invalid(ConfigValidation.Field.SERIES, "$prefix: a chart can only plot a number")
        }
        // Only an exact zero is refused here, with no test for NaN or infinity.
        if (trace.scaleFactor == 0.0) {
            return Invalid(ConfigValidation.Field.SERIES, "$prefix: scale cannot be zero")
        }
        if (trace.decimals !in 0..4) return Invalid(ConfigValidation.Field.SERIES, "$prefix: decimals must be between 0 and 4")
        return null
    }

    private fun validateNonModbus(
        base: WidgetConfig, form: WidgetForm, tag: String, name: String, box: Box, style: Style
    ): Any {
        // The text is trimmed, must not be empty and must fit MAX_TEXT_LENGTH, which the message
        // names as 64.
        val text = form.text.trim()
        if (text.isEmpty()) return Invalid(ConfigValidation.Field.TEXT, "Text is required")
        if (text.length > WidgetConfig.MAX_TEXT_LENGTH) {
            return Invalid(ConfigValidation.Field.TEXT, "At most 64 characters")
        }
        // A navigation button needs a page to open.
        if (base.kind == WidgetKind.NAV_BUTTON && form.targetPageId.isBlank()) {
            // isBlank treats an id made only of spaces as missing. The id is otherwise stored
            // untrimmed.
            return Invalid(ConfigValidation.Field.TARGET_PAGE, "Pick the page this button opens")
        }
        return withStyle(
            base.copy(
                tag = tag, name = name, enabled = form.enabled,
                text = text, targetPageId = form.targetPageId
            ), box, style
        )
    }

    private fun validateAppearance(form: WidgetForm): Any {
        // The border must be 0 to 30 dp and the font size 8 to 96 sp, both inclusive. Colours,
        // font, style and alignment are taken from the form without checks.
        val border = form.borderWidth.trim().toIntOrNull()
            ?: return Invalid(ConfigValidation.Field.BORDER_WIDTH, "Border must be a number")
        if (border !in 0..30) {
            return Invalid(ConfigValidation.Field.BORDER_WIDTH, "Border must be between 0 and 30 dp")
        }
        val size = form.fontSize.trim().toIntOrNull()
            ?: return Invalid(ConfigValidation.Field.FONT_SIZE, "Font size must be a number")
        if (size !in 8..96) return Invalid(ConfigValidation.Field.FONT_SIZE, "Font size must be between 8 and 96 sp")
        return Style(
            background = form.backgroundColor, text = form.textColor,
            borderWidth = border, borderColor = form.borderColor,
            font = form.font, fontSize = size, fontStyle = form.fontStyle,
            textAlign = form.textAlign
        )
    }

    private fun validateGeometry(form: WidgetForm): Any {
        // X and Y must be zero or more, and they have no upper bound here.
        val x = form.xDp.trim().toIntOrNull() ?: return Invalid(ConfigValidation.Field.POS_X, "X must be a number")
        if (x < 0) return Invalid(ConfigValidation.Field.POS_X, "X cannot be negative")
        val y = form.yDp.trim().toIntOrNull() ?: return Invalid(ConfigValidation.Field.POS_Y, "Y must be a number")
        if (y < 0) return Invalid(ConfigValidation.Field.POS_Y, "Y cannot be negative")
        val width = form.widthDp.trim().toIntOrNull()
            ?: return Invalid(ConfigValidation.Field.WIDTH, "Width must be a number")
        // Width and height use the WidgetConfig size constants, which the messages name as 40 and
        // 2000 dp.
        if (width !in WidgetConfig.MIN_SIZE_DP..WidgetConfig.MAX_SIZE_DP) return Invalid(ConfigValidation.Field.WIDTH, "Width must be between 40 and 2000 dp")
        val height = form.heightDp.trim().toIntOrNull()
            ?: return Invalid(ConfigValidation.Field.HEIGHT, "Height must be a number")
        if (height !in WidgetConfig.MIN_SIZE_DP..WidgetConfig.MAX_SIZE_DP) return Invalid(ConfigValidation.Field.HEIGHT, "Height must be between 40 and 2000 dp")
        return Box(x, y, width, height)
    }

    /** Only a bit entry carries the form's action. */
    private fun withAction(widget: WidgetConfig, form: WidgetForm): WidgetConfig =
        if (widget.kind != WidgetKind.BIT_ENTRY) widget
        else widget.copy(action = form.action)
}
