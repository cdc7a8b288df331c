package com.cynonex.modbusclient

/** The kinds of widget that can be placed on a page, with their default sizes. */
enum class WidgetKind(
    val label: String,
    val defaultWidthDp: Int,
    val defaultHeightDp: Int
) {
    /** Shows a register value. */
    DISPLAY(label = "Register display", defaultWidthDp = 150, defaultHeightDp = 72),

    /** Shows and writes a register value. */
    ENTRY(label = "Register entry", defaultWidthDp = 150, defaultHeightDp = 72),

    /** Shows a single bit state. */
    BIT_DISPLAY(label = "Bit lamp", defaultWidthDp = 110, defaultHeightDp = 92),

    /** Writes a bit value. */
    BIT_ENTRY(label = "Bit button", defaultWidthDp = 110, defaultHeightDp = 92),

    /** Static text. */
    LABEL(label = "Text label", defaultWidthDp = 140, defaultHeightDp = 44),

    /** Goes to another page on tap. */
    NAV_BUTTON(label = "Page button", defaultWidthDp = 140, defaultHeightDp = 56),

    /** A shape, optionally recoloured by a bit. */
    SHAPE(label = "Shape", defaultWidthDp = 120, defaultHeightDp = 120),

    /** A bitmap. */
    IMAGE(label = "Image", defaultWidthDp = 160, defaultHeightDp = 120),

    /** A dial with a needle across a scale. */
    GAUGE(label = "Gauge", defaultWidthDp = 210, defaultHeightDp = 180),

    /** An analogue slider that both shows a register and writes it. */
    SLIDER(label = "Analogue slider", defaultWidthDp = 260, defaultHeightDp = 96),

    /** A bar or tank level. */
    BAR(label = "Bar / tank", defaultWidthDp = 110, defaultHeightDp = 220),

    /** A list of values that can be written. */
    LIST(label = "List", defaultWidthDp = 180, defaultHeightDp = 72),

    /** Plots a value over time. */
    TREND(label = "Trend graph", defaultWidthDp = 320, defaultHeightDp = 220),

    /** A bar chart of values. */
    BAR_CHART(label = "Bar chart", defaultWidthDp = 320, defaultHeightDp = 220),

    /** A definition-only widget. */
    TAG(label = "Tag", defaultWidthDp = 160, defaultHeightDp = 44);

    /**
     * True only for the lamp and the button; SHAPE is bit-driven (isBitDriven) but not a bit
     * widget. These flags are getters evaluated at call time, so isModbus can use isPicture
     * declared below it. Charts count for canReachGateway but not for isModbus, while TAG counts
     * for both.
     */
    val isBitWidget: Boolean get() = this == BIT_DISPLAY || this == BIT_ENTRY

    /** True for the widgets that write values. */
    val isWritable: Boolean get() = this == ENTRY || this == BIT_ENTRY || this == SLIDER || this == LIST

    /** True for the chart widgets. */
    val isChart: Boolean get() = this == TREND || this == BAR_CHART

    /** True when the widget is bound to a Modbus point. */
    val isModbus: Boolean get() = this != LABEL && this != NAV_BUTTON && !isPicture && !isChart

    /** True for the widgets that show a bitmap. */
    val isPicture: Boolean get() = this == IMAGE

    /** True when the widget can read its value from the gateway at all. */
    val canReachGateway: Boolean get() = !isPicture && this != LABEL && this != NAV_BUTTON

    /** True for a tag — definition only. */
    val isDefinitionOnly: Boolean get() = this == TAG

    /**
     * True when a bit / two-state value drives the widget: a lamp or a button,
     * or a shape.
     */
    val isBitDriven: Boolean get() = isBitWidget || this == SHAPE

    /** True when the widget shows a list rather than a number or a picture. */
    val isList: Boolean get() = this == LIST

    /** True when the value drives an angle or a length, and so needs a scale. */
    val isScaled: Boolean get() = this == GAUGE || this == SLIDER || this == BAR

    /** True for scaled widgets and charts, which carry an axis. */
    val hasAxis: Boolean get() = isScaled || isChart

    /** True for scaled widgets and shapes. */
    val isInstrument: Boolean get() = isScaled || this == SHAPE

    companion object {
        /**
         * Matches the constant name exactly, case included, such as "GAUGE". A null name, or one
         * that matches no constant (for example after a constant is renamed), resolves to DISPLAY
         * rather than throwing.
         */
        fun fromNameOrDefault(name: String?): WidgetKind =
            entries.firstOrNull { it.name == name } ?: DISPLAY
    }
}
