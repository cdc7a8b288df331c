package com.cynonex.modbusclient

/**
 * The window a trend covers.
 *
 * The whole window is held to a fixed number of frames ([MAX_FRAMES]), so
 * choosing a longer one means a coarser sampling rather than more memory.
 */
data class TrendPeriod(val amount: Int, val unit: TrendUnit) {
    /** How long the whole window covers, in milliseconds. */
    val millis: Long get() = amount.coerceAtLeast(1) * unit.millis

    /** How often a single frame is kept, so the window is [MAX_FRAMES] of them. */
    val sampleMs: Int
        get() = (millis / MAX_FRAMES).coerceIn(MIN_SAMPLE_MS.toLong(), Int.MAX_VALUE.toLong()).toInt()

    /**
     * Pluralised by amount: 1 gives "1 hour", 6 gives "6 hours".
     */
    val label: String get() = "$amount ${unit.labelFor(amount)}"

    companion object {
        /**
         * The default of 15 minutes gives 900,000 / 720 = 1,250 ms between frames.
         */
        const val MAX_FRAMES = 720
        /**
         * Floors sampleMs for short windows: 1 minute would give 83 ms, so it is raised to 250.
         */
        const val MIN_SAMPLE_MS = 250

        const val MAX_AMOUNT = 999

        val DEFAULT = TrendPeriod(15, TrendUnit.MINUTES)

        val PRESETS: List<TrendPeriod> = listOf(
            TrendPeriod(5, TrendUnit.MINUTES),
            TrendPeriod(15, TrendUnit.MINUTES),
            TrendPeriod(30, TrendUnit.MINUTES),
            TrendPeriod(1, TrendUnit.HOURS),
            TrendPeriod(6, TrendUnit.HOURS),
            TrendPeriod(12, TrendUnit.HOURS),
            TrendPeriod(1, TrendUnit.DAYS),
            TrendPeriod(7, TrendUnit.DAYS),
            TrendPeriod(10, TrendUnit.DAYS),
            TrendPeriod(1, TrendUnit.MONTHS),
            TrendPeriod(6, TrendUnit.MONTHS),
            TrendPeriod(1, TrendUnit.YEARS),
        )
    }
}
