package com.cynonex.modbusclient

import java.util.Locale
import kotlin.math.abs

/**
 * The numbers behind an instrument reading, kept out of the renderer: where
 * the needle or fill sits, which zone a value is in, and the scale numbers
 * painted along the face.
 */
object InstrumentScale {

    /**
     * Where [value] falls along `[min, max]`: 0 at `min`, 1 at `max`, clamped
     * to that range.
     *
     * Returns 0 when [value] is not a finite number, or when `max` does not
     * lie above `min`.
     */
    fun fraction(value: Double, min: Double, max: Double): Float {
        // A non-finite value would give a NaN or infinite fraction, and max <= min would divide by
        // zero or by a negative span.
        if (value.isInfinite() || value.isNaN() || max <= min) return 0f
        // For example, value 75 on 50..100 gives (75 - 50) / 50 = 0.5; a value of 120 clamps to 1.
        return ((value - min) / (max - min)).toFloat().coerceIn(0f, 1f)
    }

    /** Which side of the `[low, high]` band a reading sits on. */
    fun zoneOf(value: Double, low: Double, high: Double): Zone =
        when {
            // A value equal to low or high counts as NORMAL. NaN fails both tests and also lands
            // in NORMAL.
            value < low -> Zone.BELOW
            value > high -> Zone.ABOVE
            else -> Zone.NORMAL
        }

    /**
     * The scale numbers to paint along the face, evenly spaced from [min] to
     * [max] — `divisions` gaps, so that many plus one numbers.
     *
     * [divisions] is clamped to [MIN_DIVISIONS]..[MAX_DIVISIONS]: `0` would be
     * a divide by zero, and an unbounded count an unbounded list.
     */
    fun ticks(min: Double, max: Double, divisions: Int): List<Double> {
        val n = divisions.coerceIn(MIN_DIVISIONS, MAX_DIVISIONS)
        // For example, 0..100 with 5 divisions gives 0, 20, 40, 60, 80, 100.
        return (0..n).map { min + (max - min) * it / n }
    }

    /**
     * A tick number as it is drawn.
     *
     * Rounds to the hundredth; a whole number prints without a point, anything
     * else prints with two decimals and the zeros behind the point dropped.
     */
    fun label(value: Double): String {
        // For example, 3.14159 becomes 3.14 and 19.999 becomes 20.0.
        val rounded = Math.round(value * 100.0) / 100.0
        // The 1e9 bound keeps the Long conversion well inside range. Larger whole numbers take the
        // formatted path, and once the zeros are trimmed they print the same digits.
        val text = if (rounded == Math.rint(rounded) && abs(rounded) < 1e9) {
            rounded.toLong().toString()
        } else {
            // Locale.US makes the decimal mark a point on every device, which trimZeros depends
            // on.
            trimZeros(String.format(Locale.US, "%.2f", rounded))
        }
        return text
    }

    /** `20.00` → `20`, `0.50` → `0.5`, `0.55` stays `0.55`. */
    private fun trimZeros(text: String): String =
        text.trimEnd('0').trimEnd('.').ifEmpty { "0" }

    /**
     * Kept at 1 so that ticks never divides by zero.
     */
    const val MIN_DIVISIONS = 1
    const val MAX_DIVISIONS = 20

    /**
     * Five gaps, so six numbers along the face.
     */
    const val DEFAULT_DIVISIONS = 5
}
