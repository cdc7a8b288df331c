package com.cynonex.modbusclient

/**
 * Where a picture widget's state text sits relative to its image.
 *
 * [ON_WIDGET] draws the label on the picture; [BELOW_WIDGET] places it under
 * the picture instead.
 */
enum class StateTextPosition(val key: String, val label: String) {
    ON_WIDGET("on", "On the picture"),
    BELOW_WIDGET("below", "Under the picture"),
    ;

    companion object {
        /**
         * A null or unrecognised key falls back to ON_WIDGET instead of failing; fromLabel falls
         * back the same way.
         */
        fun fromKeyOrDefault(key: String?): StateTextPosition =
            entries.firstOrNull { it.key == key } ?: ON_WIDGET

        fun fromLabel(label: String): StateTextPosition =
            entries.firstOrNull { it.label == label } ?: ON_WIDGET
    }
}
