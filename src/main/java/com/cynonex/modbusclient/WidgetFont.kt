package com.cynonex.modbusclient

import android.graphics.Typeface

/**
 * The typefaces a widget's text can be set in, keyed by a stable id and shown
 * in the font dropdown under its label.
 *
 * "Digital" is a segmented 7-segment face rather than a font: it has no
 * family and is drawn by the widget layer instead.
 */
enum class WidgetFont(
    /** Stable id persisted in the layout. */
    val key: String,
    /** Label shown in the font dropdown. */
    val label: String,
    /** The font family to resolve, or null when this font is not text-based. */
    val family: String?
) {
    /**
     * SANS is the fallback for stored keys and dropdown labels that match no entry.
     */
    SANS("sans", "Sans", "sans-serif"),
    CONDENSED("condensed", "Sans Condensed", "sans-serif-condensed"),
    MEDIUM("medium", "Sans Medium", "sans-serif-medium"),
    BLACK("black", "Sans Black", "sans-serif-black"),
    SERIF("serif", "Serif", "serif"),
    MONOSPACE("mono", "Monospace", "monospace"),
    CASUAL("casual", "Casual", "casual"),
    /**
     * Its null family is resolved to the monospace face by typeface(), so callers that draw text
     * still get a Typeface.
     */
    DIGITAL("digital", "Digital (7-segment)", null);

    /** True for [DIGITAL] — values are drawn as a segmented panel, not text. */
    val isSegmented: Boolean get() = this == DIGITAL

    /**
     * Resolve this selection into a [Typeface] at [style].
     *
     * For [DIGITAL], which has no family, it falls back to the monospace face.
     */
    fun typeface(style: FontStyle): Typeface =
        Typeface.create(family ?: MONOSPACE.family, style.typefaceStyle)

    /**
     * Both lookups take the first match, so labels and keys need to stay unique to round-trip.
     */
    companion object {
        /** Resolve a stored [key], falling back to [SANS] for null/unknown ids. */
        fun fromKeyOrDefault(key: String?): WidgetFont =
            entries.firstOrNull { it.key == key } ?: SANS

        /**
         * Resolve a dropdown [label] back to a font. Unknown labels fall back to
         * [SANS] rather than throwing.
         */
        fun fromLabel(label: String): WidgetFont =
            entries.firstOrNull { it.label == label } ?: SANS
    }
}
