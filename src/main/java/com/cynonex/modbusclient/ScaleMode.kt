package com.cynonex.modbusclient

/** How a trend's bottom and top are decided. Fixed reads every value
 *  against the set minimum and maximum; auto follows the readings. */
enum class ScaleMode(val key: String, val label: String) {
    FIXED("fixed", "Fixed — use minimum and maximum"),
    AUTO("auto", "Auto — follow the readings");

    val isAuto: Boolean get() = this == AUTO

    companion object {
        /**
         * A null key, or one that matches no entry, falls back to FIXED, so changing a key makes
         * any value saved under the old key read as FIXED.
         */
        fun fromKeyOrDefault(key: String?): ScaleMode =
            entries.firstOrNull { it.key == key } ?: FIXED

        /**
         * Labels must match exactly; any other text gives FIXED.
         */
        fun fromLabel(label: String): ScaleMode =
            entries.firstOrNull { it.label == label } ?: FIXED
    }
}
