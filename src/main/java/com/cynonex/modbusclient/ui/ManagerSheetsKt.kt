package com.cynonex.modbusclient.ui

import android.graphics.drawable.GradientDrawable
import com.google.android.material.button.MaterialButton
import com.cynonex.modbusclient.Palette
import com.cynonex.modbusclient.R

private const val FILE_SWATCH_OUTLINE = 0xFF3F4C5A.toInt()

/** Repaints a colour button: a square icon with rounded corners and a visible border, plus the short hex in its label. */
internal fun paintSwatch(button: MaterialButton, color: Int, label: String) {
    val density = button.resources.displayMetrics.density
    // Without clearing the tint, the button tint would recolor the swatch and hide its own color.
    button.iconTint = null
    button.icon = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = 4f * density
        setColor(color)
        setStroke((1.5f * density).toInt(), FILE_SWATCH_OUTLINE)
        // Converts dp to pixels; at density 2.0 this gives a 40 px square with a 3 px outline.
        val s = (20 * density).toInt()
        setSize(s, s)
    }
    button.text = button.context.getString(R.string.color_button, label, Palette.toShortHex(color))
}
