/*
 * Chooses when a slider value is sent, with keys and labels that resolve back to the mode.
 */
package com.cynonex.modbusclient

/** When a slider's value is sent to the device. */
enum class SliderWrite(val key: String, val label: String) {
    ON_RELEASE("release", "When the grip is let go"),
    WHILE_DRAGGING("drag", "While the grip is moving");

    val isContinuous: Boolean get() = this == WHILE_DRAGGING

    companion object {
        /**
         * A null or unrecognised key, such as "Drag", gives ON_RELEASE.
         */
        fun fromKeyOrDefault(key: String?) =
            entries.firstOrNull { it.key == key } ?: ON_RELEASE

        fun fromLabel(label: String) =
            entries.firstOrNull { it.label == label } ?: ON_RELEASE
    }
}
