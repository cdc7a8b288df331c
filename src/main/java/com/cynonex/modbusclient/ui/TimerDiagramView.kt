/*
 * Renders the timing diagram for the current timer type: setting type rebuilds the picture through
 * TimerDiagram.of and asks for layout and redraw, onMeasure derives the height from the row count,
 * and onDraw paints labels, digital traces, t1/t2 brackets and, when the picture has a total, its
 * counter curve. The row count is two or four, depending on whether picture.total is null. Every
 * trace array is read at indices 0..picture.ticks, so each must hold ticks + 1 samples. The Paint
 * objects and the single Path are reused on every draw, and the text paint's color and alignment
 * are changed in place.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.google.android.material.color.MaterialColors
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.logic.TimerType

/**
 * Draws one timer element as a timing diagram: the input, the optional reset,
 * and the resulting output over a common time axis, with the t1/t2 spans
 * bracketed and, where the picture has one, the total counter trace.
 *
 * It only renders an already-computed [TimerDiagram.Picture]; traces are
 * stacked top to bottom, one sample per tick.
 */
class TimerDiagramView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var type: TimerType = TimerType.ON_DELAY
        set(value) {
            // Assigning the type already shown does nothing, so no layout pass or redraw is
            // triggered.
            if (field != value) {
                field = value
                picture = TimerDiagram.of(value)
                // A layout pass is needed, not just a redraw, because a picture with or without a
                // total changes the row count and so the measured height.
                requestLayout()
                invalidate()
            }
        }

    private var picture = TimerDiagram.of(type)

    private val density = resources.displayMetrics.density
    private val rowHeight = 22 * density
    private val rowGap = 10 * density
    private val labelGap = 10 * density
    private val rightPadding = 4 * density
    private val markHeight = 24 * density

    private val ink = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface)
    private val muted = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurfaceVariant)
    private val accent = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary)

    private val trace = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
        strokeJoin = Paint.Join.MITER
    }
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val thin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        color = muted
    }
    /**
     * Starts as a copy of thin, with the same muted color and 1dp stroke, and only adds the dash
     * pattern.
     */
    private val dashed = Paint(thin).apply {
        pathEffect = DashPathEffect(floatArrayOf(4 * density, 3 * density), 0f)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }
    private val path = Path()

    private val labelInput = context.getString(R.string.logic_diagram_input)
    private val labelOutput = context.getString(R.string.logic_diagram_output)
    private val labelReset = context.getString(R.string.logic_diagram_reset)
    private val labelTotal = context.getString(R.string.logic_diagram_total)

    // Traces, top to bottom: input, [reset], output, [total].
    private fun rows(): List<String> =
        if (picture.total != null) listOf(labelInput, labelReset, labelOutput, labelTotal)
        else listOf(labelInput, labelOutput)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val rows = rows().size
        // Four rows at 22dp with 10dp gaps and the 24dp bracket strip give 88 + 30 + 24 = 142dp,
        // plus vertical padding; the width is taken as offered.
        val height = paddingTop + paddingBottom +
            rows * rowHeight + (rows - 1) * rowGap + markHeight
        setMeasuredDimension(width, resolveSize(height.toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picture = picture

        // Labels column, then the plotting area to the right of it.
        val rows = rows()
        // The fold is seeded with the first label's width, which is safe because rows() never
        // returns an empty list; the widest label plus labelGap sets where plotting starts.
        val labelWidth = rows.drop(1).fold(text.measureText(rows.first())) { widest, label ->
            maxOf(widest, text.measureText(label))
        } + labelGap
        val left = paddingLeft + labelWidth
        val right = width - paddingRight - rightPadding
        // Kept at least one pixel, so tick positions stay ordered when the labels take up the
        // whole width.
        val plot = (right - left).coerceAtLeast(1f)

        // Row labels.
        rows.forEachIndexed { row, label ->
            val top = rowTop(row)
            val baseline = top + rowHeight / 2 - (text.descent() + text.ascent()) / 2
            // Color and alignment are reset for each label because the span and total drawing
            // below leave the shared text paint centered or right-aligned from the previous frame.
            text.color = muted
            text.textAlign = Paint.Align.LEFT
            canvas.drawText(label, paddingLeft.toFloat(), baseline, text)
            canvas.drawLine(left, top + rowHeight, right, rowTop(row) + rowHeight, thin)
        }

        // The output sits below the reset row when the picture has a total.
        val outputRow = if (picture.total != null) 2 else 1
        drawLevels(canvas, left, plot, 0, picture.input, ink)
        picture.reset?.let { drawLevels(canvas, left, plot, 1, it, ink) }
        drawLevels(canvas, left, plot, outputRow, picture.output, accent)

        // t1 / t2 spans, bracketed below the last row.
        val spanTop = rowTop(rows.size - 1) + rowHeight + 18 * density
        text.textAlign = Paint.Align.CENTER
        text.color = muted
        picture.spans.forEach { span ->
            val from = tickX(left, plot, picture, span.from)
            val to = tickX(left, plot, picture, span.to)
            // The dashed guides run from the top of the output row down 3dp past the bracket, so
            // each span end lines up with the output edge.
            canvas.drawLine(from, rowTop(outputRow), from, spanTop + 3 * density, dashed)
            canvas.drawLine(to, rowTop(outputRow), to, spanTop + 3 * density, dashed)
            canvas.drawLine(from, spanTop, to, spanTop, thin)
            val cap = 3f * density
            canvas.drawLine(from, spanTop, from + cap, spanTop - cap, thin)
            canvas.drawLine(from, spanTop, from + cap, spanTop + cap, thin)
            canvas.drawLine(to, spanTop, to - cap, spanTop - cap, thin)
            canvas.drawLine(to, spanTop, to - cap, spanTop + cap, thin)
            // Any value of which other than 1 is labelled t2.
            val name = if (span.which == 1) "t1" else "t2"
            canvas.drawText(name, (from + to) / 2, spanTop - 3 * density, text)
        }

        // The total counter in the bottom row, scaled against its own t1 threshold.
        val total = picture.total ?: return
        // Row 3 is the total row; this point is reached only when total is non-null, and then
        // there are four rows.
        val top = rowTop(3) + 2 * density
        val floor = rowTop(3) + rowHeight
        val threshold = picture.time1 * 10
        // The ceiling is at least 1, which keeps levelY from dividing by zero when every sample
        // and the threshold are zero.
        val ceiling = maxOf(total.maxOrNull() ?: 0, threshold, 1)
        canvas.drawLine(left, levelY(floor, top, ceiling, threshold), right,
            levelY(floor, top, ceiling, threshold), dashed)
        text.textAlign = Paint.Align.RIGHT
        canvas.drawText("t1", right, levelY(floor, top, ceiling, threshold) - 2 * density, text)

        path.reset()
        path.moveTo(tickX(left, plot, picture, 0), levelY(floor, top, ceiling, total[0]))
        // Samples are joined with straight segments, so the counter ramps between ticks instead of
        // stepping.
        for (tick in 1..picture.ticks) {
            path.lineTo(tickX(left, plot, picture, tick), levelY(floor, top, ceiling, total[tick]))
        }
        trace.color = accent
        canvas.drawPath(path, trace)
    }

    /**
     * With a plot 200px wide and 20 ticks, tick 5 lands 50px right of left.
     */
    private fun tickX(left: Float, plot: Float, picture: TimerDiagram.Picture, tick: Int): Float =
        left + plot * tick / picture.ticks

    private fun rowTop(row: Int): Float = paddingTop + row * (rowHeight + rowGap)

    /** Draw one digital trace in a row, with a translucent fill under its high runs. */
    private fun drawLevels(
        canvas: Canvas,
        left: Float,
        plot: Float,
        row: Int,
        levels: BooleanArray,
        color: Int
    ) {
        val high = rowTop(row) + 2 * density
        val low = rowTop(row) + rowHeight
        box.color = color
        // Alpha is set after color because assigning a color also replaces the paint's alpha.
        box.alpha = 40
        var runStart = -1
        // A run opens at the first high tick and closes at the next low tick or at the last tick;
        // for F,T,T,F with ticks = 3 the fill spans tick 1 to tick 3.
        for (tick in 0..picture.ticks) {
            if (levels[tick] && runStart < 0) runStart = tick
            if (!levels[tick] || tick == picture.ticks) {
                if (runStart >= 0) {
                    canvas.drawRect(tickX(left, plot, picture, runStart),
                        high,
                        tickX(left, plot, picture, tick),
                        low,
                        box)
                }
                runStart = -1
            }
        }

        path.reset()
        path.moveTo(tickX(left, plot, picture, 0), if (levels[0]) high else low)
        for (edge in TimerDiagram.edges(levels)) {
            // Each edge adds a vertical step: first at the old level, then at the new one; every
            // edge index must lie in 1..ticks because levels[edge - 1] and levels[edge] are both
            // read.
            path.lineTo(tickX(left, plot, picture, edge), if (levels[edge - 1]) high else low)
            path.lineTo(tickX(left, plot, picture, edge), if (levels[edge]) high else low)
        }
        path.lineTo(tickX(left, plot, picture, picture.ticks), if (levels[picture.ticks]) high else low)
        trace.color = color
        canvas.drawPath(path, trace)
    }

    /**
     * With floor 100, top 80, ceiling 50 and value 25, the point sits at y = 90, halfway up the
     * row.
     */
    private fun levelY(floor: Float, top: Float, ceiling: Int, value: Int): Float =
        floor - (floor - top) * value / ceiling
}
