package com.cynonex.modbusclient.ui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.Palette
import com.cynonex.modbusclient.R

fun paintBitImage(view: ImageView, image: BitImage, color: Int) {
    // Skip repainting when the view already shows this image in this color.
    val key = "${image.key}/$color"
    // The check runs before any drawable is loaded, so an unchanged image/color pair costs
    // nothing.
    if (view.getTag(R.id.widget_paint_key) == key) return
    view.setTag(R.id.widget_paint_key, key)
    // mutate gives this view its own drawable state, so the color filter does not reach other
    // users of the resource.
    val background = ContextCompat.getDrawable(view.context, image.drawableRes)?.mutate() ?: return
    background.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
    // A glyphRes of 0 means there is only the tinted background.
    if (image.glyphRes == 0) {
        view.setImageDrawable(background)
        return
    }
    val glyph = ContextCompat.getDrawable(view.context, image.glyphRes)?.mutate()
    // The glyph is layered on top and stays untinted.
    view.setImageDrawable(if (glyph == null) background else LayerDrawable(arrayOf(background, glyph)))
}

fun tintedBitImage(view: ImageView, image: BitImage, color: Int) {
    paintBitImage(view, image, color)
}

fun readableOn(background: Int): Int = Palette.contrastingText(background)
