/*
 * Names the two hysteresis switching directions, each with a stored key and a display label; both
 * lookups fall back to ABOVE when nothing matches.
 */
package com.cynonex.modbusclient.logic

enum class HysteresisDirection(val key: String, val label: String) {
    ABOVE("above", "ON at or above high, OFF at or below low"),
    BELOW("below", "ON at or below low, OFF at or above high");

    companion object {
        fun fromKeyOrDefault(key: String?): HysteresisDirection = entries.find { it.key == key } ?: ABOVE
        fun fromLabel(label: String): HysteresisDirection = entries.find { it.label == label } ?: ABOVE
    }
}
