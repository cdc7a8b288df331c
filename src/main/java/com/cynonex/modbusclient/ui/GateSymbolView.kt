package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.google.android.material.color.MaterialColors
import com.cynonex.modbusclient.logic.LogicGate

/**
 * Draws a block as a gate symbol: a box with the gate's sign (or [label]), one input
 * stub per input on the left and the output stub on the right. While rules run, a
 * stub whose state is known is drawn in the accent colour when on; a negated gate
 * gets its ring on the output.
 */
class GateSymbolView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /** The gate drawn; its sign stands in the box unless a [label] is set. */
    var gate: LogicGate = LogicGate.AND
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /** The sign in the box for blocks that are not gates (timer, counter, math...); null shows the gate's. */
    var label: String? = null
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /** How many input stubs are drawn. */
    var inputCount: Int = 2
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /** Each input's live state; null or missing draws it as unknown. */
    var inputStates: List<Boolean?> = emptyList()
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /** The block's live result, or null when unknown. */
    var result: Boolean? = null
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /** A switched-off block is drawn in the muted colour, with no live states. */
    var dimmed: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val density = resources.displayMetrics.density
    private val ink = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface)
    private val muted = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurfaceVariant)
    private val accent = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary)

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
    }
    private val body = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A small square unless the layout sets a size.
        val size = (48 * density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stub = width * 0.2f
        body.set(stub, line.strokeWidth, width - stub, height - line.strokeWidth)

        line.color = if (dimmed) muted else ink
        canvas.drawRect(body, line)
        text.color = line.color
        val sign = label ?: gate.symbol
        canvas.drawText(sign, body.centerX(), body.centerY() - (text.descent() + text.ascent()) / 2, text)

        // Inputs spread evenly down the left side.
        val count = inputCount.coerceAtLeast(1)
        for (i in 0 until count) {
            val y = body.top + body.height() * (i + 1) / (count + 1)
            line.color = colorOf(inputStates.getOrNull(i))
            canvas.drawLine(0f, y, body.left, y, line)
        }

        line.color = colorOf(result)
        val y = body.centerY()
        if (gate.negated && label == null) {
            // The negation ring sits where the output leaves the box.
            val r = stub / 4
            canvas.drawCircle(body.right + r, y, r, line)
            canvas.drawLine(body.right + 2 * r, y, width.toFloat(), y, line)
        } else {
            canvas.drawLine(body.right, y, width.toFloat(), y, line)
        }
    }

    private fun colorOf(state: Boolean?): Int = if (dimmed) muted else when (state) {
        true -> accent
        false -> muted
        null -> ink
    }
}
