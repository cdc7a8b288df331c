package com.cynonex.modbusclient

/**
 * The units a trend's window is counted in. [key] identifies the unit; [label]
 * is the text shown for it.
 */
enum class TrendUnit(val key: String, val label: String, private val singular: String, val millis: Long) {
    /**
     * The key "min" differs from the label "minutes", so keys and labels must not be mixed.
     */
    MINUTES("min", "minutes", "minute", 60_000L),
    HOURS("hour", "hours", "hour", 3_600_000L),
    DAYS("day", "days", "day", 86_400_000L),
    /**
     * Months are fixed at 30 days and years at 365, so calendar lengths and leap years are
     * ignored.
     */
    MONTHS("month", "months", "month", 30L * 86_400_000L),
    YEARS("year", "years", "year", 365L * 86_400_000L),
    ;

    /** "1 day", "10 days". */
    fun labelFor(amount: Int): String = if (amount == 1) singular else label

    companion object {
        /**
         * A null or unknown key falls back to MINUTES.
         */
        fun fromKeyOrDefault(key: String?): TrendUnit =
            entries.firstOrNull { it.key == key } ?: MINUTES

        fun fromLabel(label: String): TrendUnit =
            entries.firstOrNull { it.label == label } ?: MINUTES
    }
}
