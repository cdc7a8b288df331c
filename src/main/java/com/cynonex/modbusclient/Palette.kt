package com.cynonex.modbusclient

import android.graphics.Color
import kotlin.math.pow

/** The colours screens may take, and helpers for working with them. */
object Palette {
    /** Transparent background. */
    const val NONE = 0x00000000

    /** Widget border. */
    const val WIDGET_BORDER = 0xFF3F4C5A.toInt()

    /** Text on widget faces. */
    const val WIDGET_TEXT = 0xFF111111.toInt()

    /** Transparent label fill. */
    const val LABEL_TRANSPARENT = 0

    const val PAGE_BACKGROUND = 0xFFF7F5FA.toInt()

    const val WIDGET_FACE = 0xFFF5F5F5.toInt()

    /** Off state for shapes. */
    const val SHAPE_OFF = 0xFFB0BEC5.toInt()

    /** On state for shapes. */
    const val SHAPE_ON = 0xFF3F6FD8.toInt()

    /** Discrete bit widget. */
    const val BIT_OFF = 0xFFB0BEC5.toInt()
    const val BIT_ON = 0xFF2E7D32.toInt()

    /** Analog widget zones. */
    const val ZONE_LOW = 0xFF1565C0.toInt()
    const val ZONE_HIGH = 0xFFC62828.toInt()
    const val ZONE_NORMAL = 0xFF2E7D32.toInt()

    /** Chart colours. */
    const val CHART_FACE = 0xFFFFFFFF.toInt()
    const val CHART_GRID = 0xFFB9C2CC.toInt()

    /** Instrument colours. */
    const val INSTRUMENT_FACE = 0xFFFFFDF0.toInt()
    const val INSTRUMENT_BODY = 0xFF2B2F36.toInt()
    const val INSTRUMENT_TICK = 0xFF37474F.toInt()
    const val INSTRUMENT_NEEDLE = 0xFFB71C1C.toInt()

    /** Navigation chrome. */
    const val NAV_FACE = 0xFFDCEDC8.toInt()
    const val NAV_TEXT = 0xFF33691E.toInt()

    /** Tank body. */
    const val TANK_BODY = 0xFFB6C0CC.toInt()

    /** Preset colours offered for picking. */
    val SWATCHES = listOf(
        0xFFFFFFFF.toInt(), 0xFFF5F5F5.toInt(), 0xFFB0BEC5.toInt(), 0xFF546E7A.toInt(),
        0xFF263238.toInt(), 0xFF000000.toInt(), 0xFFC62828.toInt(), 0xFFEF9A9A.toInt(),
        0xFFEF6C00.toInt(), 0xFFFFE082.toInt(), 0xFFFDD835.toInt(), 0xFF2E7D32.toInt(),
        0xFFA5D6A7.toInt(), 0xFF1565C0.toInt(), 0xFF90CAF9.toInt(), 0xFF6A1B9A.toInt(),
    )

    /** Colours for chart series, cycled by index. */
    val SERIES = listOf(
        ZONE_LOW, 0xFFD84315.toInt(), ZONE_NORMAL, 0xFF6A1B9A.toInt(),
        0xFFF9A825.toInt(), 0xFF00838F.toInt(), 0xFFC2185B.toInt(), 0xFF4E342E.toInt(),
    )

    /**
     * mod, not rem, keeps negative indexes in range: index -1 gives the last colour and index 8
     * wraps to the first.
     */
    fun seriesColor(index: Int): Int = SERIES[index.mod(SERIES.size)]

    fun toHex(color: Int): String = "#%08X".format(color)
    /**
     * Alpha is masked off, so 0x80FF0000 prints "#FF0000".
     */
    fun toShortHex(color: Int): String = "#%06X".format(color and 0xFFFFFF)

    /** Accepts `#RGB`, `#RRGGBB` and `#AARRGGBB`. */
    fun parse(text: String?, fallback: Int): Int {
        // Null text gives the fallback, and only one leading "#" is stripped.
        val cleaned = text?.trim()?.removePrefix("#") ?: return fallback
        val argb = when (cleaned.length) {
            // Each digit is doubled and made opaque: "F80" becomes "FFFF8800".
            3 -> "FF" + cleaned.map { "$it$it" }.joinToString("")
            6 -> "FF$cleaned"
            8 -> cleaned
            else -> return fallback
        }
        // Parsed as a Long because an alpha above 7F overflows Int; toInt keeps the low 32 bits.
        // Non-hex characters give the fallback.
        return argb.toLongOrNull(16)?.toInt() ?: fallback
    }

    /** WCAG relative luminance. */
    fun luminance(color: Int): Double {
        val r = channel((color shr 16) and 0xFF)
        val g = channel((color shr 8) and 0xFF)
        val b = channel(color and 0xFF)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    private fun channel(value: Int): Double {
        val c = value / 255.0
        // sRGB to linear-light conversion, with the 0.03928 threshold that WCAG uses.
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    fun isDark(background: Int): Boolean = luminance(background) < 0.5

    /**
     * Backgrounds below luminance 0.5 count as dark and get the light face colour as text.
     */
    fun contrastingText(background: Int): Int =
        if (isDark(background)) WIDGET_FACE else WIDGET_TEXT

    /** WCAG contrast ratio between two colours, 1.0 (identical) to 21.0 (black on white). */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = maxOf(la, lb)
        val lo = minOf(la, lb)
        // The 0.05 offset keeps black from dividing by zero: white on black gives 1.05 / 0.05 =
        // 21.
        return (hi + 0.05) / (lo + 0.05)
    }

    /**
     * Hue is in degrees from 0 to 360, saturation and value run from 0 to 1, and the result is
     * always opaque.
     */
    fun fromHsv(hue: Float, saturation: Float, value: Float): Int =
        Color.HSVToColor(floatArrayOf(hue, saturation, value))

    fun toHsv(color: Int): FloatArray {
        // Filled with hue, saturation and value, in that order.
        val out = FloatArray(3)
        Color.colorToHSV(color, out)
        return out
    }
}
