package com.cynonex.modbusclient

import android.view.Gravity

/**
 * How a widget's state label is placed within its space: aligned left, right or
 * centred.
 */
enum class TextAlign(val key: String, val label: String, val gravity: Int) {
    /**
     * START and END mirror in right-to-left layouts; LEFT and RIGHT also centre vertically, as
     * CENTER does.
     */
    LEFT("left", "Left", Gravity.START or Gravity.CENTER_VERTICAL),
    CENTER("center", "Center", Gravity.CENTER),
    RIGHT("right", "Right", Gravity.END or Gravity.CENTER_VERTICAL);

    companion object {
        /**
         * A null or unknown key falls back to CENTER.
         */
        fun fromKeyOrDefault(key: String?): TextAlign =
            entries.firstOrNull { it.key == key } ?: CENTER

        fun fromLabel(label: String): TextAlign =
            entries.firstOrNull { it.label == label } ?: CENTER
    }
}
