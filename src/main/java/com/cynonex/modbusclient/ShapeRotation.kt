/*
 * Maps the four right-angle rotations to degrees and display labels; lookups by degrees or by
 * label fall back to NONE, so 45 reads as 0.
 */
package com.cynonex.modbusclient

/** Right angles only. */
enum class ShapeRotation(val degrees: Int, val label: String) {
    NONE(0, "0\u00b0"),
    QUARTER(90, "90\u00b0"),
    HALF(180, "180\u00b0"),
    THREE_QUARTER(270, "270\u00b0");

    companion object {
        /** Unknown angles fall back to [NONE]. */
        fun fromDegreesOrDefault(degrees: Int) =
            entries.firstOrNull { it.degrees == degrees } ?: NONE

        fun fromLabel(label: String) =
            entries.firstOrNull { it.label == label } ?: NONE
    }
}
