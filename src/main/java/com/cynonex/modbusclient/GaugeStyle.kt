package com.cynonex.modbusclient

/** Dial variants. Key is the stable serialized form; label is what the
 *  style chooser dropdown shows. */
enum class GaugeStyle(
    val key: String,
    val label: String,
    val startAngle: Float,
    val sweep: Float
) {
    /**
     * Angles in degrees: the full dial runs 135 to 405 (that is, 45), leaving a 90-degree gap; the
     * half dial runs 180 to 360.
     */
    FULL("full", "Full dial", startAngle = 135f, sweep = 270f),
    HALF("half", "Half dial", startAngle = 180f, sweep = 180f);

    companion object {
        /** Unknown or blank keys fall back to the full dial. */
        fun fromKeyOrDefault(key: String?): GaugeStyle =
            entries.firstOrNull { it.key == key } ?: FULL

        /** Label to style; unknown labels fall back to the full dial. */
        fun fromLabel(label: String): GaugeStyle =
            entries.firstOrNull { it.label == label } ?: FULL
    }
}
