package com.cynonex.modbusclient

/** How a shape's bit affects what it draws. */
enum class ShapeMode(val key: String, val label: String) {
    /** Drawn the same whatever the bit says; needs no slave. */
    ALWAYS("always", "Always visible \u2014 no slave"),

    /** Shows when the bit is 1, not at all when it is 0. */
    HIDE_WHEN_OFF("hide", "Visible only when 1"),

    /** The bit chooses the colour. */
    COLOUR_BY_STATE("colour", "Colour follows the bit");

    /** Whether this mode reads a bit at all. */
    val needsBit: Boolean get() = this != ALWAYS

    /**
     * Both lookups fall back to ALWAYS, the one mode whose needsBit is false.
     */
    companion object {
        /** Missing or unknown keys fall back to [ALWAYS]. */
        fun fromKeyOrDefault(key: String?): ShapeMode =
            entries.firstOrNull { it.key == key } ?: ALWAYS

        /**
         * An unmatched label gives a shape that reads no bit.
         */
        fun fromLabel(label: String): ShapeMode =
            entries.firstOrNull { it.label == label } ?: ALWAYS
    }
}
