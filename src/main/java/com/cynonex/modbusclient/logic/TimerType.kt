/*
 * Enumerates timer kinds, each with a string key, a display label and an integer code, and maps
 * any of those three back to an entry. Codes do not follow declaration order: TIME_COUNTER is
 * listed first but has code 11.
 */
package com.cynonex.modbusclient.logic

enum class TimerType(val key: String, val label: String, val code: Int) {
    TIME_COUNTER("time_counter", "Time counter", 11),
    ON_DELAY("on_delay", "ON delay", 1),
    OFF_DELAY("off_delay", "OFF delay", 2),
    ON_OFF_DELAY("on_off_delay", "ON-OFF delay", 3),
    ON_PULSE("on_pulse", "ON Pulse", 4),
    ON_PULSE_INDEPENDENT("on_pulse_independent", "ON Pulse Independent", 5),
    OFF_PULSE("off_pulse", "OFF Pulse", 6),
    ON_PULSE_MIN("on_pulse_min", "ON Pulse with minimum time", 7),
    ON_OFF_PULSE("on_off_pulse", "ON-OFF Pulse", 8),
    PULSE1("pulse1", "Pulse 1", 9),
    PULSE2("pulse2", "Pulse 2", 10);

    /**
     * True only for ON_OFF_DELAY, ON_OFF_PULSE, PULSE1 and PULSE2; all other kinds give false.
     */
    val usesTime2: Boolean
        get() = this == ON_OFF_DELAY || this == ON_OFF_PULSE || this == PULSE1 || this == PULSE2

    val usesReset: Boolean
        get() = this == TIME_COUNTER

    companion object {
        /**
         * A null or unmatched key falls back to ON_DELAY, and fromLabel below does the same for an
         * unmatched label.
         */
        fun fromKeyOrDefault(key: String?): TimerType =
            entries.firstOrNull { it.key == key } ?: ON_DELAY

        fun fromLabel(label: String): TimerType =
            entries.firstOrNull { it.label == label } ?: ON_DELAY

        /**
         * Unlike the other two lookups, an unknown code yields null rather than ON_DELAY, so
         * callers must handle it.
         */
        fun fromCode(code: Int): TimerType? =
            entries.firstOrNull { it.code == code }
    }
}
