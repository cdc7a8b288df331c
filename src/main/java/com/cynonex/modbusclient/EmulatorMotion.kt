package com.cynonex.modbusclient

/**
 * How a server point's value moves over time.
 *
 * Kept per-variable rather than per-emulator, so one simulated device can hold
 * a ramp, a counter and a blinking coil side by side.
 *
 * Numeric values sweep within the motion range; bits toggle at the motion
 * period.
 */
enum class EmulatorMotion(val key: String, val label: String) {
    /** Never changes. The default. */
    STATIC("static", "Fixed"),

    /** Climbs by one per period and wraps. */
    COUNTER("counter", "Counter"),

    /** Climbs linearly and snaps back. */
    RAMP("ramp", "Ramp"),

    /** Oscillates between the motion range's ends. */
    SINE("sine", "Sine wave"),

    /** Flips between 0 and 1 on the period. */
    TOGGLE("toggle", "Blink");

    /** Whether this motion varies the value at all. */
    val moves: Boolean get() = this != STATIC

    companion object {
        /** Decode the saved key, or [STATIC] for anything unrecognised. */
        fun fromKeyOrDefault(key: String?): EmulatorMotion =
            entries.firstOrNull { it.key == key } ?: STATIC

        /** Decode the combo-box label, or [STATIC] for anything unrecognised. */
        fun fromLabel(label: String): EmulatorMotion =
            entries.firstOrNull { it.label == label } ?: STATIC

        /**
         * The motions that mean something for [type].
         *
         * A number can climb; a bit has only two states, so it blinks and never
         * ramps. Anything else gets [STATIC] and that's it.
         */
        fun forType(type: DataType): List<EmulatorMotion> = when {
            // Tested before isNumeric, so a bit type only ever gets STATIC or TOGGLE.
            type.isBit -> listOf(STATIC, TOGGLE)
            RegisterCodec.isNumeric(type) -> listOf(STATIC, COUNTER, RAMP, SINE)
            else -> listOf(STATIC)
        }
    }
}
