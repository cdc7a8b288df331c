package com.cynonex.modbusclient.ui

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/**
 * How strongly a locked control is dimmed.
 */
private const val LOCKED_ALPHA = 0.45f

/**
 * What the operator sees of a locked control: it is dimmed, drawn
 * without colour through a hardware layer, and given a touch listener
 * that swallows every gesture and calls [say] when one ends. Unlocking
 * restores full alpha, drops the layer and removes the listener.
 */
fun View.refuseWhenLocked(locked: Boolean, say: () -> Unit) {
    alpha = if (locked) LOCKED_ALPHA else 1f

    val wanted = if (locked) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE
    // setLayerType is called only when the type changes, so repeat calls with the same state leave
    // the layer alone.
    if (layerType != wanted) {
        setLayerType(wanted, if (locked) COLOURLESS else null)
    }

    // This replaces any other touch listener on the view, and unlocking clears it.
    setOnTouchListener(
        if (locked) View.OnTouchListener { _, event ->
            // Speak only once the gesture ends; every event is claimed
            // so a locked control never reacts to it.
            if (event.actionMasked == MotionEvent.ACTION_UP) say()
            true
        } else null
    )
}

/**
 * Zero saturation turns every colour grey. Used as the layer paint, it greys the view and
 * everything it draws.
 */
private val COLOURLESS = Paint().apply {
    val matrix = ColorMatrix()
    matrix.setSaturation(0f)
    colorFilter = ColorMatrixColorFilter(matrix)
}
