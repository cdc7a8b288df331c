package com.cynonex.modbusclient

/**
 * Whether identical shapes share one request, never share one, or follow the
 * global setting.
 */
enum class SharedReads(val key: String, val label: String) {
    FOLLOW_GLOBAL("global", "Follow global setting"),
    SHARED("shared", "Share identical requests"),
    SEPARATE("separate", "Never share a request");

    companion object {
        /**
         * Missing or unknown keys give FOLLOW_GLOBAL, leaving the choice to the global setting.
         */
        fun fromKeyOrDefault(key: String?): SharedReads =
            entries.firstOrNull { it.key == key } ?: FOLLOW_GLOBAL

        fun fromLabel(label: String): SharedReads =
            entries.firstOrNull { it.label == label } ?: FOLLOW_GLOBAL
    }
}
