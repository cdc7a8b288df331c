package com.cynonex.modbusclient

import java.util.Locale

/**
 * Rate-limits continuous slider writes: a value is offered for writing only
 * when its text form changed and the minimum gap since the previous write
 * has passed.
 */
class SliderWritePacer(private val minGapMs: Long = DEFAULT_GAP_MS) {

    private var lastSentAt: Long = 0L
    private var lastSentText: String? = null

    /** The value most recently accepted for writing. */
    var lastSent: Double? = null
        private set

    /**
     * Whether this value should be written now. Non-finite values, value-identical
     * moves and moves inside the write window answer false.
     */
    fun offer(value: Double, decimals: Int, nowMs: Long): Boolean {
        if (value.isInfinite() || value.isNaN()) return false
        // The gap applies only after a write; the first offer after creation or reset passes at
        // once.
        if (lastSentText != null && nowMs - lastSentAt < minGapMs) return false
        val text = format(value, decimals)
        // Equal text counts as no change: with 1 decimal, 2.04 and 2.01 both give "2.0", and the
        // gap timer is not restarted.
        if (text == lastSentText) return false
        lastSentAt = nowMs
        lastSentText = text
        lastSent = value
        return true
    }

    fun reset() {
        lastSentAt = 0L
        lastSentText = null
        lastSent = null
    }

    companion object {
        /** Five writes a second at most. */
        const val DEFAULT_GAP_MS: Long = 200

        /**
         * The value-change test compares this text form, with 0 to 4 decimals,
         * and not [Double] equality.
         */
        fun format(value: Double, decimals: Int): String =
            "%.${decimals.coerceIn(0, 4)}f".format(Locale.US, value)
    }
}
