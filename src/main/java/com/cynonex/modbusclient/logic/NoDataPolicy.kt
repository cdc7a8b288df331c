/*
 * Lists outputs for when no data exists, each with a stored key and display label; unmatched
 * lookups by either fall back to OUTPUT_FALSE.
 */
package com.cynonex.modbusclient.logic

/** What to output when there is no data. */
enum class NoDataPolicy(val key: String, val label: String) {
    OUTPUT_FALSE("false", "Output FALSE"),
    OUTPUT_TRUE("true", "Output TRUE"),
    HOLD("hold", "Hold last value");

    companion object {
        fun fromKeyOrDefault(key: String?) = entries.find { it.key == key } ?: OUTPUT_FALSE
        fun fromLabel(label: String) = entries.find { it.label == label } ?: OUTPUT_FALSE
    }
}
