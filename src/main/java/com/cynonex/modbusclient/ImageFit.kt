package com.cynonex.modbusclient

/**
 * How a picture is fitted into the widget area.
 *
 * [FIT] shows the whole picture, [FILL] fills the area and crops what does not fit, and [STRETCH] stretches the
 * picture to the widget's own shape.
 */
enum class ImageFit(val key: String, val label: String) {
    FIT("fit", "Fit whole picture"),
    FILL("fill", "Fill and crop"),
    STRETCH("stretch", "Stretch");

    companion object {
        /**
         * Null or unknown keys fall back to FIT, so this never fails.
         */
        fun fromKeyOrDefault(key: String?): ImageFit = entries.firstOrNull { it.key == key } ?: FIT
        fun fromLabel(label: String): ImageFit = entries.firstOrNull { it.label == label } ?: FIT
    }
}
