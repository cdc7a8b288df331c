package com.cynonex.modbusclient

/**
 * One widget on one page: what it is, the bus coordinates it reads and/or writes, and how they
 * map to the value. It is also the **unit of polling and writing**, so every widget kind reduces
 * to one or more tag reads and/or writes.
 *
 * Settings and presentation traits for one placed widget:
 *  - **Reads and writes** — `serverId`, `unitId` (slave), `readFunction` / `writeFunction` and
 *    `registerAddress`.
 *  - **Scaling** — linear `value = raw × scaleFactor + offset`.
 *  - **Presentation** — kind-specific: bit texts, images and colours, shape look, gauge range +
 *    zones, chart series.
 *  - **Layout** — `xDp`, `yDp`, `widthDp`, `heightDp`.
 *
 * A chart widget carries a `series` list **instead of** a single data source and fans out to one
 * polled target per [ChartSeries] (see [pollTargets]).
 */
data class WidgetConfig(
    val id: String,
    val kind: WidgetKind,
    /** The widget's tag — shown as its caption when [name] is blank. */
    val tag: String,
    /**
     * Optional explicit name shown on the widget in place of the [tag]. Blank (the default)
     * means "show the tag".
     */
    val name: String = "",
    val enabled: Boolean = true,
    /** Position on the dashboard grid. */
    val xDp: Int = 0,
    val yDp: Int = 0,
    val widthDp: Int = kind.defaultWidthDp,
    val heightDp: Int = kind.defaultHeightDp,

    /** Which modbus connection this widget reads from / writes to. */
    val serverId: String = "server1",
    /** The slave ID within that connection. */
    val unitId: Int = DEFAULT_UNIT_ID,
    /** How to read — reads only. */
    val readFunction: ReadFunction = ReadFunction.HOLDING,
    /** How to write — writes only. */
    val writeFunction: WriteFunction = WriteFunction.SINGLE,
    /** The start register (or coil) address of the region read and written. */
    val registerAddress: Int = MIN_REGISTER_ADDRESS,

    /**
     * Representation switch — how the raw register(s) are interpreted. On a list kind,
     * [DataType.NONE] makes it a local list (see [isLocalList]).
     */
    val dataType: DataType = DataType.INT16,
    /** Which bit of the register — only for data types that need a bit index. */
    val bitIndex: Int = 0,
    /** Slot length (registers) for a variable-length data type (see [registerCount]). */
    val textLengthRegisters: Int = DEFAULT_TEXT_LENGTH,
    /** Digits shown after the decimal point. */
    val decimals: Int = 0,
    /** Digit count, within [MIN_DIGITS]..[MAX_DIGITS]. */
    val digits: Int = 0,

    /**
     * Raw → presentation conversion: `value = raw × scaleFactor + offset`. The defaults are the
     * identity (`scaleFactor` 1, `offset` 0), so a plain value is read as-is.
     */
    val scaleFactor: Double = 1.0,
    val offset: Double = 0.0,

    // --- Bit widgets: what the two states read as and how they look ---
    val onText: String = DEFAULT_ON_TEXT,
    val offText: String = DEFAULT_OFF_TEXT,
    /** Where [onText]/[offText] show (see [StateTextPosition]). */
    val stateTextPosition: StateTextPosition = StateTextPosition.ON_WIDGET,
    // How a press turns into a bus write (see [BitBehaviour]).
    val bitBehaviour: BitBehaviour = BitBehaviour.TOGGLE,
    // The pictures to show per state.
    val onImage: BitImage = BitImage.LAMP_ROUND,
    val offImage: BitImage = BitImage.LAMP_ROUND,
    // The colours per state.
    val onColor: Int = 0xFF2E7D32.toInt(),
    val offColor: Int = 0xFFB0BEC5.toInt(),

    // --- SHAPE: the geometry + the rule that decides its look ---
    /** The geometric shape drawn (see [ShapeKind]). */
    val shapeKind: ShapeKind = ShapeKind.RECTANGLE,
    /** What drives the look (see [ShapeMode]). */
    val shapeMode: ShapeMode = ShapeMode.ALWAYS,
    /** Rotation of the shape in degrees. */
    val shapeRotation: Int = 0,
    // --- GAUGE / LEVEL: scale, normal band, and the three zone colours ---
    val scaleMin: Double = 0.0,
    val scaleMax: Double = 100.0,
    /** The normal band `[normalLow, normalHigh]`: below → [zoneLowColor], inside → [zoneNormalColor], above → [zoneHighColor]. */
    val normalLow: Double = 20.0,
    val normalHigh: Double = 80.0,
    /** Number of divisions on the scale. */
    val scaleDivisions: Int = 5,
    // --- GAUGE: zone colours, body and needle ---
    val zoneLowColor: Int = 0xFF1565C0.toInt(),
    val zoneNormalColor: Int = 0xFF2E7D32.toInt(),
    val zoneHighColor: Int = 0xFFC62828.toInt(),
    val bodyColor: Int = 0xFF2B2F36.toInt(),
    val needleColor: Int = 0xFFB71C1C.toInt(),
    /** Named values for list kinds (see [itemFor]). */
    val items: List<ListItem> = emptyList(),
    // --- Charts: the lines drawn (empty on every other kind) ---
    val series: List<ChartSeries> = emptyList(),
    // How the chart fits the Y axis — see [ScaleMode].
    val scaleMode: ScaleMode = ScaleMode.FIXED,
    // Whether the chart draws its grid.
    val showGrid: Boolean = true,
    val gridColor: Int = 0xFFB9C2CC.toInt(), // default for the chart grid.
    val trendPeriod: TrendPeriod = TrendPeriod.DEFAULT,
    // Whether the chart draws its series legend.
    val showLegend: Boolean = true,
    /** `BIT_ENTRY`: the extra write it makes when enabled (see [writeTargets]). */
    val action: WriteAction = WriteAction(),

    val showValues: Boolean = true,
    // --- GAUGE: how the gauge face is drawn — see [GaugeStyle]. ---
    val gaugeStyle: GaugeStyle = GaugeStyle.FULL,
    // --- Orientation (see [Axis]) ---
    val axis: Axis = Axis.HORIZONTAL,
    // --- SLIDER: when a drag/press becomes a write (see [SliderWrite]) ---
    val sliderWrite: SliderWrite = SliderWrite.ON_RELEASE,

    // --- LABEL: the static caption (off the bus) ---
    val text: String = "",

    // --- NAV_BUTTON: the page this press opens ---
    val targetPageId: String = "",

    // --- IMAGE: the picture id + how it fills the framed area ---
    val imageId: String = "",
    val imageFit: ImageFit = ImageFit.FIT,

    // --- Static presentation colours (ARGB) ------------------------

    /** The plate fill — the widget's background. */
    val backgroundColor: Int = 0xFFF5F5F5.toInt(),
    /** Caption / value text colour. */
    val textColor: Int = 0xFF111111.toInt(),
    /** Outline width in dp. `0` = no border. */
    val borderWidthDp: Int = 2,
    val borderColor: Int = 0xFF3F4C5A.toInt(),

    // --- Text styling ---------------

    /** The font family behind every piece of text on the widget. */
    val font: WidgetFont = WidgetFont.SANS,
    val fontSizeSp: Int = 24,
    val fontStyle: FontStyle = FontStyle.BOLD,
    /** Horizontal text alignment within the widget. */
    val textAlign: TextAlign = TextAlign.CENTER,
) {
    /**
     * Whether this widget reads a modbus register **on the slave**: a modbus kind that is not
     * definition-only, a shape only when its mode needs a bit, and never a local list
     * (see [isLocalList]).
     */
    val readsSlave: Boolean
        get() = kind.isModbus &&
                !kind.isDefinitionOnly &&
                (kind != WidgetKind.SHAPE || shapeMode.needsBit) &&
                !isLocalList

    /** A list kind whose [dataType] is [DataType.NONE] — it reads no register. */
    val isLocalList: Boolean
        get() = kind.isList && dataType == DataType.NONE

    /**
     * Whether the address/dataType/bit fields mean anything to this kind: a widget that reads
     * the slave, or a definition-only kind.
     */
    val hasAddress: Boolean
        get() = readsSlave || kind.isDefinitionOnly

    /**
     * The reads this widget needs answered:
     *
     *  - A definition-only kind: none.
     *  - A non-chart kind: itself.
     *  - A chart: one read per series, each keyed by [seriesKey].
     */
    fun pollTargets(): List<WidgetConfig> = when {
        // This check comes before the chart check, so a definition-only kind yields no reads even
        // if it is also a chart.
        kind.isDefinitionOnly -> emptyList()
        // A non-chart kind is its own target. A chart falls through to one DISPLAY copy per
        // series, carrying that series's bus coordinates and scaling and an empty series list, so
        // a target never fans out again.
        !kind.isChart -> listOf(this)
        else -> series.mapIndexed(::seriesTarget)
    }

    /**
     * The extra writes this widget makes: a `BIT_ENTRY` with an enabled [action] writes that
     * action under its own id; every other widget has none.
     */
    fun writeTargets(): List<WidgetConfig> = when {
        // The action is written under its own derived id, not the widget's [id], so the two writes
        // stay apart. A disabled action adds nothing.
        kind == WidgetKind.BIT_ENTRY && action.enabled ->
            listOf(action.asTarget(WriteAction.widgetActionId(id), "$tag → action", serverId))
        else -> emptyList()
    }

    /** One chart trace as its own poll target (see [pollTargets]). */
    private fun seriesTarget(index: Int, trace: ChartSeries) = copy(
        id = seriesKey(id, index),
        kind = WidgetKind.DISPLAY,
        tag = "$tag · ${trace.displayLabel(index)}",
        name = "",
        serverId = trace.serverId,
        unitId = trace.unitId,
        readFunction = trace.readFunction,
        registerAddress = trace.registerAddress,
        dataType = trace.dataType,
        bitIndex = trace.bitIndex,
        decimals = trace.decimals,
        scaleFactor = trace.scaleFactor,
        offset = trace.offset,
        series = emptyList(),
    )

    /**
     * The image shown for bit state [value]: [onImage] when on, otherwise [offImage] — also when
     * the state is not known ([value] null).
     */
    fun imageFor(value: Boolean?): BitImage = if (value == true) onImage else offImage

    /**
     * The item matching a live [value], or null when none matches or [value] is null.
     */
    fun itemFor(value: Int?): ListItem? =
        value?.let { v -> items.find { it.value == v } }

    /** The colour for a gauge reading in [zone]. */
    fun colorForZone(zone: Zone): Int = when (zone) {
        Zone.BELOW -> zoneLowColor
        Zone.NORMAL -> zoneNormalColor
        Zone.ABOVE -> zoneHighColor
    }

    /**
     * The fill for an on-off bit: [onColor] / [offColor], or [UNKNOWN_BIT_COLOR] for a null state.
     */
    fun colorFor(on: Boolean?): Int = when (on) {
        // A null state gets its own neutral fill rather than [offColor], so an unread bit is not
        // drawn as off. Unlike [imageFor], which falls back to [offImage] for null.
        true -> onColor
        false -> offColor
        null -> UNKNOWN_BIT_COLOR
    }

    /**
     * How many registers [dataType] spans. A variable-length type spans [textLengthRegisters].
     */
    val registerCount: Int
        get() = when {
            // A variable-length type ignores the data type's own count and spans the configured
            // slot, e.g. 4 registers with the default [DEFAULT_TEXT_LENGTH].
            dataType.isVariableLength -> textLengthRegisters
            else -> dataType.registerCount
        }

    /** The read function actually sent, resolved from [dataType] and [kind]. */
    val effectiveReadFunctionCode: Int
        get() = when {
            // Coils are checked first, so a writable coil widget still reads with 0x01, not 0x03.
            // In both fixed cases [readFunction] is ignored, which is why
            // [readFunctionIsAdjustable] is false for them.
            dataType.isCoil -> 0x01 // coil-bound → FC 0x01
            kind.isWritable -> 0x03 // writable widgets read holding registers (0x03)
            else -> readFunction.code
        }

    /**
     * Whether the read function is a free choice. Coil types and writable kinds have it fixed
     * (see [effectiveReadFunctionCode]).
     */
    val readFunctionIsAdjustable: Boolean
        get() = !dataType.isCoil && !kind.isWritable

    /** The caption a bit widget shows for state [on]. */
    fun stateText(on: Boolean): String = if (on) onText else offText

    /** The card's primary caption: the explicit [name] when set, else the [tag]. */
    val caption: String get() = name.ifBlank { tag }

    /** One-line description of the widget's kind or bus coordinates. */
    val summary: String
        get() = when (kind) {
            // Kinds off the bus get a fixed description; no address or function is shown for them.
            WidgetKind.LABEL -> "Text label"
            WidgetKind.NAV_BUTTON -> "Opens a page"
            WidgetKind.IMAGE -> "Picture"
            else -> buildString {
                append("slave $unitId · ")
                append(functionSummary)
                append(if (dataType.isCoil) " · coil $registerAddress" else " · addr $registerAddress")
                // Range example: address 100 with a two-register type gives "addr 100–101". Coils
                // never show a range, whatever [registerCount] says.
                if (!dataType.isCoil && registerCount > 1) { // a multi-register read spans a range
                    append("–${registerAddress + registerCount - 1}")
                }
                // The bit index follows the address, e.g. "addr 40.3" for bit 3.
                if (dataType.needsBitIndex) append(".$bitIndex")
                append(" · ${dataType.label}")
            }
        }

    // The branch order matters: coil before bit-in-register before plain writable. A writable
    // bit-in-register widget shows write 0x06 whatever [writeFunction] is.
    private val functionSummary: String
        get() = when {
            dataType.isCoil && kind.isWritable -> "read 0x01 / write 0x05"
            dataType.isCoil -> "FC 0x01"
            dataType.needsBitIndex && kind.isWritable -> "read 0x03 / write 0x06"
            // %02X gives two upper-case hex digits, e.g. a write code of 16 shows as "read 0x03 /
            // write 0x10".
            kind.isWritable -> "read 0x03 / write 0x%02X".format(writeFunction.code)
            else -> "FC 0x%02X".format(readFunction.code)
        }

    // Example: seriesKey("w1", 0) gives "w1#0", the id of a chart's first series target.
    companion object {
        const val MAX_TAG_LENGTH = 24

        /** Longest custom on-card name — a label, so short like the tag. */
        const val MAX_NAME_LENGTH = 24

        const val DEFAULT_UNIT_ID = 1

        // Register address range: 0..10000.
        const val MIN_REGISTER_ADDRESS = 0
        const val MAX_REGISTER_ADDRESS = 10_000

        /** Default slot length for a variable-length data type (registers). */
        const val DEFAULT_TEXT_LENGTH = 4

        const val DEFAULT_ON_TEXT = "ON"
        const val DEFAULT_OFF_TEXT = "OFF"

        /** Longest [onText] / [offText]. */
        const val MAX_STATE_TEXT_LENGTH = 12

        /** Longest a widget's text can be — a caption, not a document. */
        const val MAX_TEXT_LENGTH = 64

        /** "Unknown" fill for an on-off bit before its state is known. */
        const val UNKNOWN_BIT_COLOR = 0xFFE0E0E0.toInt()

        // Smallest/greatest size the editor allows for both width and height.
        const val MIN_SIZE_DP = 40 // Smallest size the box of the widget can have
        const val MAX_SIZE_DP = 2000 // Greatest size the box of the widget can have

        /** Allowed range for [digits]. */
        const val MIN_DIGITS = 0
        const val MAX_DIGITS = 10

        /**
         * The key one [series] is polled under as a widget: its widget's id plus its position.
         */
        fun seriesKey(widgetId: String, index: Int) = "$widgetId#$index"

        /**
         * A fresh widget of [kind], seeded from the kind: the default data type (`COIL` for the
         * bit-driven kinds), its colours, text and font, and — for a chart — the line it starts with.
         */
        fun create(
            kind: WidgetKind,
            id: String,
            tag: String,
            xDp: Int,
            yDp: Int,
            serverId: String = "server1",
        ): WidgetConfig {
            // A bit-driven kind defaults to a coil; a register kind defaults to `INT16`.
            val type = if (kind.isBitDriven) DataType.COIL else DataType.INT16
            // Only a label and a nav button start with a caption; every other kind starts with
            // empty text.
            val text = when (kind) {
                WidgetKind.LABEL -> "Label"
                WidgetKind.NAV_BUTTON -> "Go"
                else -> ""
            }
            // A `BIT_ENTRY` starts with the button images, every other kind with the lamp.
            val onImage = if (kind == WidgetKind.BIT_ENTRY) BitImage.DEFAULT_BUTTON else BitImage.DEFAULT_LAMP
            // Both states start with the same picture, so a fresh widget looks the same on and off
            // until the images are changed.
            val offImage = if (kind == WidgetKind.BIT_ENTRY) BitImage.DEFAULT_BUTTON else BitImage.DEFAULT_LAMP
            // This kind set must match the one for the transparent background below, so these
            // kinds start both borderless and with no plate.
            val defaultBorderWidthDp = if (kind.isBitWidget || kind == WidgetKind.LABEL ||
                kind == WidgetKind.SHAPE || kind.isPicture
            ) 0 else 2

            val defaultBackgroundColor = if (kind.isBitWidget || kind == WidgetKind.LABEL ||
                kind == WidgetKind.SHAPE || kind.isPicture
            ) {
                // ARGB with zero alpha, so the plate is fully transparent.
                0x0 // Transparent
            } else
                when {
                    (kind == WidgetKind.NAV_BUTTON) -> 0xFFDCEDC8.toInt()
                    kind == WidgetKind.GAUGE -> 0xFFFFFDF0.toInt()
                    kind.isChart -> 0xFFFFFFFF.toInt() // Default white.
                    else -> 0xFFF5F5F5.toInt()
                }


            // A new chart starts with exactly one series on the widget's own server, so
            // [pollTargets] yields a single read keyed "<id>#0".
            val series = if (kind.isChart) listOf(ChartSeries("s1", "Tag 1", serverId)) else emptyList()
            val defaultTextColor = if (kind == WidgetKind.NAV_BUTTON) 0xFF33691E.toInt() else 0xFF111111.toInt()
            val defaultOnColor = if (kind == WidgetKind.SHAPE) 0xFF3F6FD8.toInt() else 0xFF2E7D32.toInt()
            val defaultAxis = if (kind == WidgetKind.BAR) Axis.VERTICAL else Axis.HORIZONTAL
            val defaultBodyColor = when (kind) {
                WidgetKind.BAR -> 0xFFB6C0CC.toInt()
                // A gauge body uses the same colour as the gauge background, so body and plate
                // blend.
                WidgetKind.GAUGE -> 0xFFFFFDF0.toInt()
                else -> 0xFF2B2F36.toInt()
            }
            // Labels, nav buttons and scaled kinds start at 16 sp; every other kind keeps the 24
            // sp that is also the constructor default.
            val defaultFontSize = if (kind != WidgetKind.LABEL &&
                kind != WidgetKind.NAV_BUTTON &&
                !kind.isScaled) 24 else 16

            val defaultFontStyle = if (kind == WidgetKind.LABEL) FontStyle.NORMAL else FontStyle.BOLD
            // Anything not passed here falls back to the constructor defaults, e.g. size from the
            // kind's default width and height, a HOLDING read and unit [DEFAULT_UNIT_ID].
            return WidgetConfig(
                id = id, kind = kind, tag = tag, xDp = xDp, yDp = yDp,
                serverId = serverId,
                dataType = type,
                onImage = onImage,
                offImage = offImage,
                onColor = defaultOnColor,
                offColor = 0xFFB0BEC5.toInt(),
                // A bar defaults to vertical.
                axis = defaultAxis,
                bodyColor = defaultBodyColor,
                series = series,
                text = text,
                backgroundColor = defaultBackgroundColor,
                textColor = defaultTextColor,
                borderWidthDp = defaultBorderWidthDp,
                fontSizeSp = defaultFontSize,
                fontStyle = defaultFontStyle,
            )
        }
    }
}
