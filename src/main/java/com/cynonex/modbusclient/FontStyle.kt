package com.cynonex.modbusclient

import android.graphics.Typeface

/** Styles offered per widget or element. Maps onto the four Typeface styles
 *  so every option genuinely changes the rendered glyphs. */
enum class FontStyle(val key: String, val label: String, val typefaceStyle: Int) {
    /**
     * Keys are the stored form; renaming one sends saved styles to the Bold fallback.
     */
    NORMAL("normal", "Normal", Typeface.NORMAL),
    BOLD("bold", "Bold", Typeface.BOLD),
    ITALIC("italic", "Italic", Typeface.ITALIC),
    BOLD_ITALIC("bold_italic", "Bold italic", Typeface.BOLD_ITALIC);

    companion object {
        /** Unknown or blank keys fall back to Bold. */
        fun fromKeyOrDefault(key: String?): FontStyle =
            entries.firstOrNull { it.key == key } ?: BOLD

        /**
         * Unknown labels also fall back to Bold, matching fromKeyOrDefault.
         */
        fun fromLabel(label: String): FontStyle =
            entries.firstOrNull { it.label == label } ?: BOLD
    }
}
