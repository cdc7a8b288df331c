/*
 * Draws a string as a row of seven-segment cells, scaling every measurement from the view's
 * current width, height and glyph count on each draw. Public properties hold the text, colour,
 * alignment and an optional height cap, and each one triggers a redraw only when its value
 * changes. onDraw sizes and places the row, then hands each cell to drawCell. drawCell looks up a
 * bitmask of lit segments and emits seven hexagonal paths, drawing lit segments solid and unlit
 * ones faint. Both shape builders refill one shared Path, so each shape must be drawn before the
 * next one is built.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.cynonex.modbusclient.TextAlign

/**
 * A row of classic seven-segment digits drawn on a Canvas.
 *
 * Geometry is derived from the view's own bounds rather than from fixed pixel sizes. Lit segments
 * are drawn in [segmentColor]; the unlit segments are drawn translucent at the same colour to read
 * as the LED's "dark" state.
 */
class SevenSegmentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** The glyphs to render, left to right. Anything outside [SEGMENTS] renders blank. */
    var text: String = ""
        set(value) {
            // An equal assignment returns early, so re-setting the same value never schedules a
            // redraw.
            if (field == value) return
            field = value
            invalidate()
        }

    var segmentColor: Int = Color.BLACK
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var align: TextAlign = TextAlign.CENTER
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /** Optional cap on the cell height (0 = fill the view). */
    var preferredHeightPx: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private val onPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val offPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * This single Path is reused for every segment, which avoids allocating during drawing.
     */
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Empty text or an unmeasured view returns early, which also keeps the glyph count used as
        // a divisor below from being zero.
        if (text.isEmpty() || width == 0 || height == 0) return

        val glyphs = text.length
        // The padding the renderer sets is kept clear, as a TextView would.
        val gap = (width - paddingLeft - paddingRight).toFloat()
        val room = (height - paddingTop - paddingBottom).toFloat()
        // Width alone limits each cell height here: a cell plus its gap is 0.78 cell heights wide.
        // For example, 780 px across 4 glyphs gives 780 / 3.12 = 250.
        val perGlyph = gap / (glyphs * (DIGIT_ASPECT + GAP_RATIO))
        // The smaller of the width-based and view-height limits is kept, then shrunk by FIT. With
        // the example above and a 200 px tall view, min(250, 200) × 0.96 = 192.
        val fitted = minOf(perGlyph, room) * FIT
        val cellHeight = if (preferredHeightPx > 0f) minOf(fitted, preferredHeightPx) else fitted
        val digitWidth = cellHeight * DIGIT_ASPECT
        val spacing = cellHeight * GAP_RATIO
        val stride = digitWidth + spacing
        // The last glyph needs no trailing gap. At a cell height of 192 this is 119.04 × 4 + 30.72
        // × 3 = 568.32.
        val totalWidth = digitWidth * glyphs + spacing * (glyphs - 1)

        val originX = when (align) {
            TextAlign.LEFT -> paddingLeft.toFloat()
            TextAlign.RIGHT -> width - paddingRight - totalWidth
            // Centring places 780 px of width around 568.32 px of glyphs, so the row starts at x =
            // 105.84.
            TextAlign.CENTER -> paddingLeft + (gap - totalWidth) / 2f
        }
        val originY = paddingTop + (room - cellHeight) / 2f

        onPaint.color = segmentColor
        // The RGB channels of segmentColor are kept, and the alpha byte is replaced with
        // GHOST_ALPHA (31 of 255).
        offPaint.color = (segmentColor and 0x00FFFFFF) or (GHOST_ALPHA shl 24)

        text.forEachIndexed { index, glyph ->
            drawCell(canvas, glyph, originX + index * stride, originY, digitWidth, cellHeight)
        }
    }

    private fun drawCell(canvas: Canvas, glyph: Char, x: Float, y: Float, w: Float, h: Float) {
        // A decimal point takes a whole cell of its own. It is a lit dot near the bottom centre,
        // with no unlit segments around it.
        if (glyph == '.') {
            canvas.drawCircle(x + w / 2f, y + h - 0.08f * h, h * 0.07f, onPaint)
            return
        }
        // Lookups are case-insensitive. A character missing from the map draws nothing at all, not
        // even the faint segments, while a space maps to 0 and draws all seven faint.
        val mask = SEGMENTS[glyph.uppercaseChar()] ?: return
        val t = h * THICKNESS
        val midY = y + h / 2f
        // Horizontal segments are shifted inward by half their thickness, and vertical ones are
        // centred half a thickness in from the sides, so their outer edges line up with the cell
        // edges.
        val inset = t / 2f

        // Each Path is built and then drawn inside segment before the next call resets it, so it
        // does not matter that all seven share one object.
        segment(canvas, horizontal(x, y + inset, w, t), mask and A != 0)
        segment(canvas, horizontal(x, midY, w, t), mask and G != 0)
        segment(canvas, horizontal(x, y + h - inset, w, t), mask and D != 0)
        segment(canvas, vertical(x + inset, y, midY, t), mask and F != 0)
        segment(canvas, vertical(x + w - inset, y, midY, t), mask and B != 0)
        segment(canvas, vertical(x + inset, midY, y + h, t), mask and E != 0)
        segment(canvas, vertical(x + w - inset, midY, y + h, t), mask and C != 0)
    }

    private fun segment(canvas: Canvas, shape: Path, lit: Boolean) {
        canvas.drawPath(shape, if (lit) onPaint else offPaint)
    }

    /** A horizontal segment: hexagon with chamfered ends, centred on [cy]. */
    private fun horizontal(x: Float, cy: Float, w: Float, t: Float): Path {
        // reset clears the previous segment's outline from the shared Path.
        path.reset()
        val h = t / 2f
        // The ends are points that sit half a thickness in from x and x + w, and the flat top and
        // bottom edges start one full thickness in, so adjoining segments meet at angled corners.
        path.moveTo(x + h, cy)
        path.lineTo(x + t, cy - h)
        path.lineTo(x + w - t, cy - h)
        path.lineTo(x + w - h, cy)
        path.lineTo(x + w - t, cy + h)
        path.lineTo(x + t, cy + h)
        path.close()
        return path
    }

    /** A vertical segment: hexagon with chamfered ends, centred on [cx]. */
    private fun vertical(cx: Float, top: Float, bottom: Float, t: Float): Path {
        path.reset()
        val h = t / 2f
        // This mirrors horizontal on the other axis: the points lie at top + h and bottom − h.
        path.moveTo(cx, top + h)
        path.lineTo(cx + h, top + t)
        path.lineTo(cx + h, bottom - t)
        path.lineTo(cx, bottom - h)
        path.lineTo(cx - h, bottom - t)
        path.lineTo(cx - h, top + t)
        path.close()
        return path
    }

    private companion object {
        /**
         * Each bit stands for one segment in the usual layout: A at the top, B top-right, C
         * bottom-right, D at the bottom, E bottom-left, F top-left, and G in the middle.
         */
        const val A = 1 shl 0; const val B = 1 shl 1; const val C = 1 shl 2; const val D = 1 shl 3
        const val E = 1 shl 4; const val F = 1 shl 5; const val G = 1 shl 6

        /** Segment width as a fraction of cell height. */
        const val THICKNESS = 0.15f

        /** Digit width as a fraction of cell height. */
        const val DIGIT_ASPECT = 0.62f

        /** Inter-digit gap as a fraction of cell height. */
        const val GAP_RATIO = 0.16f

        /** How much of the measured height the glyphs occupy, leaving headroom. */
        const val FIT = 0.96f

        /** Alpha of the unlit segments. */
        const val GHOST_ALPHA = 31

        /** Lit segments per glyph; glyphs missing here render blank. */
        val SEGMENTS: Map<Char, Int> = mapOf(
            '0' to (A or B or C or D or E or F),
            '1' to (B or C),
            '2' to (A or B or G or E or D),
            '3' to (A or B or G or C or D),
            '4' to (F or G or B or C),
            '5' to (A or F or G or C or D),
            '6' to (A or F or G or E or C or D),
            '7' to (A or B or C),
            '8' to (A or B or C or D or E or F or G),
            '9' to (A or B or C or D or F or G),
            'A' to (A or B or C or E or F or G),
            'B' to (F or E or D or C or G),
            'C' to (A or F or E or D),
            'D' to (B or C or D or E or G),
            'E' to (A or F or G or E or D),
            'F' to (A or F or G or E),
            'H' to (F or E or G or B or C),
            'I' to (B or C),
            'J' to (B or C or D or E),
            'L' to (F or E or D),
            'N' to (E or G or C),
            'O' to (A or B or C or D or E or F),
            'P' to (A or B or E or F or G),
            'R' to (E or G),
            'S' to (A or F or G or C or D),
            'T' to (F or G or E or D),
            'U' to (B or C or D or E or F),
            'Y' to (B or C or D or F or G),
            '-' to G,
            '_' to D,
            ' ' to 0,
            '\u2014' to G,
        )
    }
}
