package com.cynonex.modbusclient

/** Where a page lands when it is opened. An unknown storage key follows
 *  the phone. */
enum class ScreenOrientation(val key: String, val label: String) {
    /**
     * The key "auto" differs from the entry's name, so code must compare by key, not by name.
     */
    FOLLOW_PHONE("auto", "Follow the phone"),
    PORTRAIT("portrait", "Portrait"),
    LANDSCAPE("landscape", "Landscape");

    companion object {
        /**
         * A null or unmatched key falls back to FOLLOW_PHONE.
         */
        fun fromKeyOrDefault(key: String?): ScreenOrientation =
            entries.firstOrNull { it.key == key } ?: FOLLOW_PHONE

        fun fromLabel(label: String): ScreenOrientation =
            entries.firstOrNull { it.label == label } ?: FOLLOW_PHONE
    }
}
