package com.cynonex.modbusclient

/** Main-value axis: horizontal or vertical. */
enum class Axis(val key: String, val label: String) {
    HORIZONTAL("horizontal", "Horizontal"),
    VERTICAL("vertical", "Vertical"),
    ;

    val isVertical: Boolean get() = this == VERTICAL

    companion object {
        /** Lookup by [key]; HORIZONTAL on a miss. */
        fun fromKeyOrDefault(key: String?): Axis = entries.firstOrNull { it.key == key } ?: HORIZONTAL
        /** Lookup by display label; HORIZONTAL on a miss. */
        fun fromLabel(label: String): Axis = entries.firstOrNull { it.label == label } ?: HORIZONTAL
    }
}
