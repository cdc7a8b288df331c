package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.cynonex.modbusclient.GaugeStyle
import com.cynonex.modbusclient.InstrumentScale
import com.cynonex.modbusclient.ShapeKind
import com.cynonex.modbusclient.ShapeMode
import com.cynonex.modbusclient.SliderWritePacer
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.Zone

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * One custom View that draws the canvas-based widgets: shapes, gauges, sliders and bars.
 *
 * Every dimension is derived from the view's own size, so the widget scales with its tile.
 * Callers pass the already-decoded [Double] value, so drawing is a function of the bound state.
 * A slider can be dragged and, when configured for continuous writes, reports samples while
 * the finger moves.
 */
class InstrumentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Called with the value a slider drag ended on. */
    var onValuePicked: ((Double) -> Unit)? = null
    /** Called with rate-limited samples while a continuous slider is dragged. */
    var onValueDragged: ((Double) -> Unit)? = null

    private var config: WidgetConfig? = null
    /**
     * Null means there is no reading, and the widgets then show the placeholder at minimum.
     */
    private var value: Double? = null
    private var bit: Boolean? = null
    private var interactive: Boolean = false

    /** A value dropped but not yet echoed back by fresh data — holds the fader in place briefly. */
    private var pending: Double? = null
    /**
     * Wall-clock time in ms after which a pending value is dropped even if never confirmed.
     */
    private var pendingUntil: Long = 0L

    /** Where a drag is right now, 0..1 along the fader, or null when not dragging. */
    private var dragFraction: Float? = null

    /** Rate-limits the writes a continuous drag sends; reset whenever a drag starts or ends. */
    private val pacer = SliderWritePacer()

    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    private val path = Path()
    private val box = RectF()

    private val contentHeight: Float
        get() = (height - paddingBottom).toFloat()

    fun bind(config: WidgetConfig, value: Double?, bit: Boolean?, interactive: Boolean) {
        this.config = config
        this.value = value
        // Runs after value is stored so the check sees the fresh reading; once the board echoes a
        // drop, the drop stops overriding it.
        settlePending(config, value)
        this.bit = bit
        this.interactive = interactive
        // This view consumes neither taps nor long-presses; those are left to its parent.
        isClickable = false
        isLongClickable = false
        invalidate()
    }

    /** Clears [pending] once fresh data has confirmed (or given up on) the value we dropped. */
    private fun settlePending(config: WidgetConfig, value: Double?) {
        val waiting = pending ?: return
        // One unit in the last shown decimal. With decimals = 2 this is 0.01, so a poll of 41.996
        // confirms a dropped 42.0.
        val precision = 10.0.pow(-config.decimals)
        // A null reading never confirms, so the hold then ends only when pendingUntil passes.
        when {
            value != null && abs(value - waiting) <= precision -> pending = null
            System.currentTimeMillis() > pendingUntil -> pending = null
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val c = config ?: return
        when (c.kind) {
            WidgetKind.GAUGE -> drawGauge(canvas, c)
            WidgetKind.BAR -> drawBar(canvas, c)
            WidgetKind.SLIDER -> drawSlider(canvas, c)
            WidgetKind.SHAPE -> drawShape(canvas, c)
            else -> Unit // Other kinds draw nothing here.
        }
    }

    // —— Basic shapes ——

    /**
     * A static geometric figure, scaled to fill the view.
     *
     * [ShapeMode.COLOUR_BY_STATE] fills with [WidgetConfig.onColor] when the bit is true and with
     * [WidgetConfig.offColor] otherwise; [ShapeMode.HIDE_WHEN_OFF] draws nothing unless the bit is
     * true. Any other mode always fills with [WidgetConfig.onColor].
     */
    private fun drawShape(canvas: Canvas, c: WidgetConfig) {
        if (c.shapeMode == ShapeMode.HIDE_WHEN_OFF && bit != true) return
        val colour = when (c.shapeMode) {
            ShapeMode.COLOUR_BY_STATE -> if (bit == true) c.onColor else c.offColor
            else -> c.onColor
        }
        // Inset by half the border's width plus a hairline, so a thick stroke stays inside the
        // view bounds.
        val inset = 1f + (c.borderWidthDp * density) / 2f
        box.set(inset, inset, width - inset, contentHeight - inset)
        buildShapePath(c.shapeKind, box)

        canvas.save()
        if (c.shapeRotation != 0) {
            canvas.rotate(c.shapeRotation.toFloat(), width / 2f, contentHeight / 2f)
        }
        fill.color = colour
        canvas.drawPath(path, fill)
        if (c.borderWidthDp > 0) {
            stroke.color = c.borderColor
            stroke.strokeWidth = c.borderWidthDp * density
            canvas.drawPath(path, stroke)
        }
        canvas.restore()
    }

    /**
     * Builds the outline for [kind] into [path], fitted to [bounds]. SQUARE/CIRCLE are the
     * axis-equal variants: the shorter side governs, so they stay square even in a wide tile.
     */
    private fun buildShapePath(kind: ShapeKind, bounds: RectF) {
        path.reset()
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        // Half the shorter side. The hexagon's corners also lie on a circle of this radius, so it
        // fits in either orientation.
        val half = min(bounds.width(), bounds.height()) / 2f
        val square = RectF(cx - half, cy - half, cx + half, cy + half)
        when (kind) {
            ShapeKind.RECTANGLE -> path.addRoundRect(bounds, CORNER_DP * density, CORNER_DP * density, Path.Direction.CW)
            ShapeKind.SQUARE -> path.addRoundRect(square, CORNER_DP * density, CORNER_DP * density, Path.Direction.CW)
            ShapeKind.ELLIPSE -> path.addOval(bounds, Path.Direction.CW)
            ShapeKind.CIRCLE -> path.addOval(square, Path.Direction.CW)
            ShapeKind.TRIANGLE -> {
                path.moveTo(cx, bounds.top)
                path.lineTo(bounds.right, bounds.bottom)
                path.lineTo(bounds.left, bounds.bottom)
                path.close()
            }
            ShapeKind.DIAMOND -> {
                path.moveTo(cx, bounds.top)
                path.lineTo(bounds.right, cy)
                path.lineTo(cx, bounds.bottom)
                path.lineTo(bounds.left, cy)
                path.close()
            }
            ShapeKind.HEXAGON -> {
                // Pointy-top regular hexagon: corners every 60°, starting at -30°.
                for (i in 0 until 6) {
                    val angle = Math.toRadians(-30.0 + 60.0 * i)
                    val px = cx + half * kotlin.math.cos(angle).toFloat()
                    val py = cy + half * kotlin.math.sin(angle).toFloat()
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                path.close()
            }
            ShapeKind.ARROW -> {
                // A block arrow pointing right: shaft up to 55% of the width, head on the rest.
                val shaft = bounds.height() * 0.18f
                val neckY0 = cy - shaft
                val neckY1 = cy + shaft
                val neckX = bounds.left + bounds.width() * 0.55f
                path.moveTo(bounds.left, neckY0)
                path.lineTo(neckX, neckY0)
                path.lineTo(neckX, bounds.top)
                path.lineTo(bounds.right, cy)
                path.lineTo(neckX, bounds.bottom)
                path.lineTo(neckX, neckY1)
                path.lineTo(bounds.left, neckY1)
                path.close()
            }
            else -> Unit
        }
    }

    // —— Gauge: a circular dial ——

    private fun drawGauge(canvas: Canvas, c: WidgetConfig) {
        val style = c.gaugeStyle
        val inset = edgeInset(c)
        val w = width - 2 * inset
        val h = contentHeight - 2 * inset
        if (w <= 0f || h <= 0f) return
        val avail = minOf(w, h)

        val strokeW = avail * 0.14f
        val labelFontPx = c.fontSizeSp * density

        // A half dial sits at the top with one line of reading below its flat edge, so its radius
        // leaves room for that line. A full dial is centred in the content area.
        val cx = width / 2f
        val cy: Float
        val radius: Float
        if (style == GaugeStyle.HALF) {
            val labelRoom = labelFontPx * 1.35f
            // Example with w = 200, h = 120 and a 28px font: the stroke is 16.8 and the label room
            // 37.8. The radius is min(91.6, 73.8) = 73.8, so the height governs.
            radius = minOf(w / 2f - strokeW / 2f, h - strokeW / 2f - labelRoom)
            if (radius <= 0f) return
            // Puts the outer edge of the band on the top inset.
            cy = inset + strokeW / 2f + radius
        } else {
            // Leaves 2dp between the band and the content edge.
            radius = avail / 2f - strokeW / 2f - density * 2f
            if (radius <= 0f) return
            cy = inset + h / 2f
        }
        box.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // The dial face: a filled disc behind the track.
        if (c.bodyColor != Color.TRANSPARENT) {
            fill.color = c.bodyColor
            canvas.drawCircle(cx, cy, radius + strokeW / 2f, fill)
        }

        stroke.strokeCap = Paint.Cap.BUTT
        stroke.strokeWidth = strokeW
        val min = c.scaleMin
        val max = c.scaleMax
        val a0 = style.startAngle.toFloat()
        val sweep = style.sweep.toFloat()

        fun angleOf(v: Double) = a0 + sweep * InstrumentScale.fraction(v, min, max)

        // Three zone arcs: low, normal and high.
        val lowAngle = angleOf(c.normalLow)
        val highAngle = angleOf(c.normalHigh)
        stroke.color = c.zoneLowColor
        // The three sweeps add up to the full sweep, so the bands meet end to end from a0 to a0 +
        // sweep.
        canvas.drawArc(box, a0, lowAngle - a0, false, stroke)
        stroke.color = c.zoneNormalColor
        canvas.drawArc(box, lowAngle, highAngle - lowAngle, false, stroke)
        stroke.color = c.zoneHighColor
        canvas.drawArc(box, highAngle, a0 + sweep - highAngle, false, stroke)

        // Ticks + numeric labels. The ticks sit just inside the zone band; the labels sit further
        // in, pulled in far enough for the widest label, but never closer to the pivot than a
        // quarter of the radius.
        stroke.color = c.textColor
        stroke.strokeWidth = density * 1.5f
        stroke.strokeCap = Paint.Cap.ROUND
        text.color = c.textColor
        text.textSize = tickTextSize(radius)
        val tickOuter = radius - strokeW / 2f - density * 1f
        val tickLen = strokeW * 0.45f
        val tickInner = tickOuter - tickLen
        // labelRoom measures at the size set just above, so the text size must be set first.
        val labelReach = maxOf(text.textSize * 1.15f, labelRoom(c) / 2f)
        // The floor keeps labels off the hub when a large font would otherwise pull them past the
        // pivot.
        val labelRadius = (tickInner - labelReach).coerceAtLeast(radius * 0.25f)

        for (v in InstrumentScale.ticks(min, max, c.scaleDivisions)) {
            val a = Math.toRadians(angleOf(v).toDouble())
            val cosA = cos(a).toFloat()
            val sinA = sin(a).toFloat()
            canvas.drawLine(
                cx + cosA * tickInner, cy + sinA * tickInner,
                cx + cosA * tickOuter, cy + sinA * tickOuter, stroke,
            )
            canvas.drawText(
                InstrumentScale.label(v),
                cx + cosA * labelRadius, cy + sinA * labelRadius + text.textSize / 3f,
                text,
            )
        }

        // The needle: a line from a short tail behind the pivot towards the ticks. Without a value
        // it rests at the minimum in grey.
        val reading = value
        val showing = reading ?: min
        val a = Math.toRadians(angleOf(showing).toDouble())
        val cosA = cos(a).toFloat()
        val sinA = sin(a).toFloat()
        // Stops short of the tick ring so the needle does not cover the tick marks.
        val tip = tickInner * 0.92f
        val tail = radius * 0.12f
        val settled = zoneOf(c, reading)
        // Same grey as the placeholder text for a missing reading.
        stroke.color = if (reading != null) c.needleColor else Color.rgb(0xB0, 0xBE, 0xC5)
        stroke.strokeWidth = density * 3.5f
        stroke.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx - cosA * tail, cy - sinA * tail, cx + cosA * tip, cy + sinA * tip, stroke)

        // Hub.
        fill.color = stroke.color
        canvas.drawCircle(cx, cy, radius * HUB_FRACTION, fill)

        // Readout: just under the hub on a half dial, in the lower part of the face on a full one.
        val readoutY = if (style == GaugeStyle.HALF) {
            // Puts the reading's baseline about one text line below the hub's lower edge.
            cy + HUB_FRACTION * radius + c.fontSizeSp * density * 1.05f
        } else {
            cy + radius * 0.74f
        }
        drawReading(canvas, c, reading, settled, cx, readoutY)
    }

    // —— Slider: a draggable fader ——

    private fun drawSlider(canvas: Canvas, c: WidgetConfig) {
        val vertical = c.axis.isVertical
        val inset = edgeInset(c)
        val thumbLong = GRIP_LONG_DP * density
        val thumbShort = GRIP_SHORT_DP * density
        val trackW = TRACK_DP * density
        val labelFontPx = c.fontSizeSp * density

        // Where the thumb sits. Dragging wins, then a just-dropped value held while the board
        // confirms it, then the live reading. With no value the fader parks at minimum and the
        // readout shows the placeholder.
        val shown = dragValue(c) ?: pending ?: value
        val fraction = InstrumentScale.fraction(shown ?: c.scaleMin, c.scaleMin, c.scaleMax).toFloat()
        val zone = zoneOf(c, shown)

        // Besides the geometry, sliderTrack sets text.textSize for the tick labels. The tick loop
        // below draws at that size, so this call must stay ahead of it.
        val track = sliderTrack(c)
        val thumbX = track.startX + (track.endX - track.startX) * fraction
        val thumbY = track.startY + (track.endY - track.startY) * fraction

        // Track, then the filled part up to the thumb in the zone colour.
        stroke.strokeCap = Paint.Cap.ROUND
        stroke.strokeWidth = trackW
        stroke.color = c.bodyColor
        canvas.drawLine(track.startX, track.startY, track.endX, track.endY, stroke)
        stroke.color = c.colorForZone(zone)
        // Skipped at zero because a round-capped line of zero length still paints a dot of track
        // width at the minimum end.
        if (fraction > 0f) canvas.drawLine(track.startX, track.startY, thumbX, thumbY, stroke)

        // Labelled ticks, so the span reads as a range rather than an unmarked bar.
        stroke.color = c.textColor
        stroke.strokeWidth = density * 1.5f
        text.color = c.textColor
        for (v in InstrumentScale.ticks(c.scaleMin, c.scaleMax, c.scaleDivisions)) {
            val f = InstrumentScale.fraction(v, c.scaleMin, c.scaleMax).toFloat()
            val x = track.startX + (track.endX - track.startX) * f
            val y = track.startY + (track.endY - track.startY) * f
            if (vertical) {
                canvas.drawLine(x + trackW, y, x + trackW * 1.6f, y, stroke)
                text.textAlign = Paint.Align.LEFT
                canvas.drawText(InstrumentScale.label(v), x + trackW * 2f, y + text.textSize / 3f, text)
            } else {
                canvas.drawLine(x, y + trackW, x, y + trackW * 1.6f, stroke)
                text.textAlign = Paint.Align.CENTER
                canvas.drawText(InstrumentScale.label(v), x, y + trackW * 2f + text.textSize, text)
            }
        }
        // Restores the centre alignment that the tick loop switches per axis.
        text.textAlign = Paint.Align.CENTER

        // Grip: a rounded plate with ridge lines, oriented to its axis.
        drawGrip(canvas, thumbX, thumbY, thumbLong, thumbShort, vertical)

        // The reading sits at the bottom; under a horizontal fader it also keeps clear of the
        // tick labels.
        val readoutY = if (!vertical) {
            track.startY + trackW * 2f + text.textSize * 1.25f
        } else {
            // Zero lets the bottom-edge term in maxOf below decide for a vertical fader.
            0f
        }
        // The reading goes at whichever position is lower: just above the bottom edge, or one gap
        // and a line below the tick labels.
        val labelY = maxOf(
            contentHeight - inset - 0.25f * labelFontPx,
            readoutY + READING_GAP_DP * density + labelFontPx * 0.85f,
        )
        drawReading(canvas, c, shown, zone, width / 2f, labelY)
    }

    /**
     * Geometry of a slider's run, so the drawing and the touch mapping share one source of truth.
     *
     * Each end leaves room for the grip's overhang. A horizontal track is also inset by half the
     * widest tick label, so the end labels stay inside the view. A vertical track is centred
     * together with its tick label column, and its bottom end leaves room for the reading.
     */
    private fun sliderTrack(c: WidgetConfig): Track {
        val inset = edgeInset(c)
        val gripShort = GRIP_SHORT_DP * density
        val trackW = TRACK_DP * density
        val labelH = c.fontSizeSp * density * 1.35f
        // Both the drawing and the touch mapping measure labels at this size; fitLabels below may
        // shrink it further.
        text.textSize = tickTextSize(min(width.toFloat(), contentHeight))
        val lip = GRIP_LONG_DP * density / 2f + 2f * density
        return if (c.axis.isVertical) {
            // Labels get at most half of the width left beside the grip.
            val labels = fitLabels(c, (width - 2 * inset - gripShort) * 0.5f)
            val halfGrip = gripShort / 2f
            // Centres the track, its ticks and its label column as one group within the padded
            // width. The half-grip offset keeps the grip's left overhang inside.
            val x = ((width - 2 * inset - (trackW * 2f + halfGrip + labels)) / 2f).coerceAtLeast(0f) +
                inset + halfGrip
            // Starts at the bottom and ends at the top, so fraction 0 is the lowest point and the
            // value rises upward.
            Track(x, contentHeight - inset - labelH - lip, x, inset + lip)
        } else {
            // Each end reserves the larger of two amounts: half the grip's length plus 2dp, or
            // half the widest label plus 2dp. That way neither the grip nor an end label is
            // clipped.
            val reserve = maxOf(lip, fitLabels(c, labelPitch(c, width - 2 * inset)) / 2f + density * 2f)
            val baseline = maxOf(gripShort / 2f, trackW / 2f) + inset + density
            Track(inset + reserve, baseline, width - inset - reserve, baseline)
        }
    }

    private class Track(val startX: Float, val startY: Float, val endX: Float, val endY: Float)

    /** A rounded plate with three ridges — reads as a draggable grip, not a plain dot. */
    private fun drawGrip(
        canvas: Canvas, x: Float, y: Float,
        long: Float, short: Float, vertical: Boolean,
    ) {
        /**
         * The long side of the grip lies along the travel axis.
         */
        val hw = if (vertical) short / 2f else long / 2f
        val hh = if (vertical) long / 2f else short / 2f
        box.set(x - hw, y - hh, x + hw, y + hh)
        fill.color = GRIP_FACE
        canvas.drawRoundRect(box, CORNER_DP * density, CORNER_DP * density, fill)
        stroke.color = GRIP_EDGE
        stroke.strokeWidth = density * 1.5f
        canvas.drawRoundRect(box, CORNER_DP * density, CORNER_DP * density, stroke)
        // Ridges run across the grip (perpendicular to travel).
        stroke.strokeWidth = density * 1.5f
        for (i in -1..1) {
            // Three ridges 4dp apart, centred on the thumb.
            val o = i * 4f * density
            if (vertical) {
                canvas.drawLine(box.left + 4f * density, y + o, box.right - 4f * density, y + o, stroke)
            } else {
                canvas.drawLine(x + o, box.top + 4f * density, x + o, box.bottom - 4f * density, stroke)
            }
        }
    }

    // —— Bar: a vertical/horizontal tank ——

    private fun drawBar(canvas: Canvas, c: WidgetConfig) {
        val vertical = c.axis.isVertical
        val shown = value
        val fraction = InstrumentScale.fraction(shown ?: c.scaleMin, c.scaleMin, c.scaleMax).toFloat()
        val zone = zoneOf(c, shown)
        val inset = edgeInset(c)
        text.textSize = tickTextSize(min(width.toFloat(), contentHeight))
        val labelFontPx = c.fontSizeSp * density * 1.35f
        val tankCorner = TANK_CORNER_DP * density
        val tickLen = TICK_DP * density
        val tickGap = TICK_LABEL_GAP_DP * density

        // The tank. A vertical tank fills from the bottom, a horizontal one from the left.
        if (vertical) {
            // The labels are fitted to what is left after the tick, the gap and MIN_TUBE_DP, so
            // the tube keeps close to that width.
            val labels = fitLabels(c, width - 2 * inset - tickLen - tickGap - MIN_TUBE_DP * density)
            // Room above and below for the end labels, which are centred on the tank's ends.
            val endRoom = text.textSize * 0.7f
            val sideRoom = tickLen + tickGap + labels + density * 2f
            box.set(inset, inset + endRoom, width - inset - sideRoom, contentHeight - inset - labelFontPx - endRoom)
        } else {
            val labels = fitLabels(c, labelPitch(c, width - 2 * inset))
            val sideRoom = maxOf(text.textSize * 0.7f, labels / 2f + density * 2f)
            box.set(inset + sideRoom, inset, width - inset - sideRoom, contentHeight - inset - tickLen - tickGap - text.textSize * 1.25f - labelFontPx)
        }
        // A tile too small for the tank, ticks and reading draws nothing at all, the reading
        // included.
        if (box.width() <= 0f || box.height() <= 0f) return

        // Face, then the fill clipped to the rounded tank so the level's ends round off for free.
        fill.color = c.bodyColor
        canvas.drawRoundRect(box, tankCorner, tankCorner, fill)

        val inner = RectF(
            box.left + 3 * density, box.top + 3 * density,
            box.right - 3 * density, box.bottom - 3 * density,
        )
        // The clip holds only until the restore below, so the ticks and labels outside the tank
        // are not clipped.
        canvas.save()
        path.reset()
        path.addRoundRect(inner, tankCorner, tankCorner, Path.Direction.CW)
        canvas.clipPath(path)
        val level = if (vertical) {
            RectF(inner.left, inner.bottom - inner.height() * fraction, inner.right, inner.bottom)
        } else {
            RectF(inner.left, inner.top, inner.left + inner.width() * fraction, inner.bottom)
        }
        fill.color = c.colorForZone(zone)
        canvas.drawRect(level, fill)
        // A bright leading edge marks the level against the tank face.
        if (fraction > 0f) {
            stroke.color = surfaceHighlight(c.colorForZone(zone))
            stroke.strokeWidth = 2f * density
            if (vertical) canvas.drawLine(level.left, level.top, level.right, level.top, stroke)
            else canvas.drawLine(level.right, level.top, level.right, level.bottom, stroke)
        }
        canvas.restore()

        // Ticks + labels on the free side.
        stroke.color = c.textColor
        stroke.strokeWidth = density * 1.5f
        text.color = c.textColor
        for (v in InstrumentScale.ticks(c.scaleMin, c.scaleMax, c.scaleDivisions)) {
            val f = InstrumentScale.fraction(v, c.scaleMin, c.scaleMax).toFloat()
            if (vertical) {
                val y = box.bottom - box.height() * f
                canvas.drawLine(box.right, y, box.right + tickLen, y, stroke)
                text.textAlign = Paint.Align.LEFT
                canvas.drawText(InstrumentScale.label(v), box.right + tickLen + tickGap, y + text.textSize / 3f, text)
            } else {
                val x = box.left + box.width() * f
                canvas.drawLine(x, box.bottom, x, box.bottom + tickLen, stroke)
                text.textAlign = Paint.Align.CENTER
                canvas.drawText(InstrumentScale.label(v), x, box.bottom + tickLen + tickGap + text.textSize, text)
            }
        }
        text.textAlign = Paint.Align.CENTER
        drawReading(canvas, c, shown, zone, width / 2f, contentHeight - inset - c.fontSizeSp * density * 0.25f)
    }

    private fun surfaceHighlight(color: Int): Int {
        // Halfway to white: (200, 40, 0) becomes (227, 147, 127), drawn at alpha 220.
        val r = (Color.red(color) + 255) / 2
        val g = (Color.green(color) + 255) / 2
        val b = (Color.blue(color) + 255) / 2
        return Color.argb(220, r, g, b)
    }

    // —— Shared readout ——

    private fun drawReading(
        canvas: Canvas,
        c: WidgetConfig,
        reading: Double?,
        zone: Zone,
        cx: Float,
        y: Float,
    ) {
        text.textAlign = Paint.Align.CENTER
        text.textSize = c.fontSizeSp * density
        text.typeface = c.font.typeface(c.fontStyle)
        text.color = if (reading != null) c.colorForZone(zone) else Color.rgb(0xB0, 0xBE, 0xC5)
        val label = reading?.let { InstrumentScale.label(it) } ?: PLACEHOLDER
        canvas.drawText(label, cx, y, text)
        // Cleared so tick labels drawn later go back to the default typeface.
        text.typeface = null
    }

    /**
     * With no reading the zone is NORMAL, so zone-coloured fills fall back to the normal colour.
     */
    private fun zoneOf(c: WidgetConfig, reading: Double?): Zone =
        if (reading == null) Zone.NORMAL
        else InstrumentScale.zoneOf(reading, c.normalLow, c.normalHigh)

    // —— Text sizing ——

    /** The widest tick label at the current text size, in px. */
    private fun labelRoom(c: WidgetConfig): Float =
        InstrumentScale.ticks(c.scaleMin, c.scaleMax, c.scaleDivisions)
            .maxOf { text.measureText(InstrumentScale.label(it)) }

    /**
     * The width each label gets when [span] holds one label per tick, less the gap kept between
     * neighbouring labels.
     */
    private fun labelPitch(c: WidgetConfig, span: Float): Float {
        val n = c.scaleDivisions.coerceIn(1, 20)
        // Counts n + 1 labels for n divisions, with divisions clamped to 1..20. For example, a
        // 300px span at density 2 with 4 divisions gives (300 - 8) / 5 - 6 = 52.4px per label.
        return (span - LABEL_END_SLACK_DP * density) / (n + 1) - density * LABEL_PITCH_GAP_DP
    }

    /**
     * Shrinks the tick text until the widest label fits [available] px, never below a legibility
     * floor, and returns the widest label's width at the size it settled on. No-op when the labels
     * already fit or either width is not positive.
     */
    private fun fitLabels(c: WidgetConfig, available: Float): Float {
        val w = labelRoom(c)
        if (w <= available || w <= 0f || available <= 0f) return w
        // Scales proportionally: labels 60px wide in 40px shrink 18px text to 12px. The size never
        // drops below 6dp, so the width returned may still exceed available.
        text.textSize = (text.textSize * available / w).coerceAtLeast(density * 6f)
        // Re-measured at the settled size rather than scaled, so the width returned is what is
        // actually drawn.
        return labelRoom(c)
    }

    /**
     * Tick text size as a fraction of [shorter], so labels scale with the widget. Floored so it
     * stays readable and capped so it does not compete with the reading.
     */
    private fun tickTextSize(shorter: Float): Float =
        (shorter * TICK_TEXT_FRACTION).coerceIn(8f * density, 14f * density)

    /** The clearance a widget keeps from its own edge: the border width plus a hairline. */
    private fun edgeInset(c: WidgetConfig): Float = c.borderWidthDp * density + 1f * density

    // —— Drag ⇄ value ——

    /** The value the current drag would commit, or null when nothing is being dragged. */
    private fun dragValue(c: WidgetConfig): Double? =
        dragFraction?.let { f -> c.scaleMin + (c.scaleMax - c.scaleMin) * f }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val c = config ?: return false
        // Only an interactive slider takes touches.
        if (!interactive || c.kind != WidgetKind.SLIDER) return false
        // sliderWrite decides whether values go out mid-drag or only on release.
        val continuous = c.sliderWrite.isContinuous
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keep the parent from intercepting the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // A fresh drag starts from zero so its first write isn't held by the last one's clock.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) pacer.reset()
                // Recomputed from the live track on each event, so a resize mid-drag maps to the
                // new geometry.
                dragFraction = fractionAt(event, c)
                invalidate()
                // Only a continuous slider writes while dragging, through the pacer's rate limit.
                if (continuous && event.actionMasked == MotionEvent.ACTION_MOVE) {
                    val v = dragValue(c)
                    if (v != null && pacer.offer(v, c.decimals, System.currentTimeMillis())) {
                        onValueDragged?.invoke(v)
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                val picked = dragValue(c)
                dragFraction = null
                pacer.reset() // the drag is over — stop consulting its rate clock
                // Hold the dropped value until fresh data confirms it, so the fader doesn't snap
                // back to the stale poll.
                if (picked != null) {
                    // Set before onValuePicked runs, so a rebind made from inside the callback
                    // already finds the hold in place.
                    pending = picked
                    pendingUntil = System.currentTimeMillis() + PENDING_HOLD_MS
                }
                invalidate()
                picked?.let { onValuePicked?.invoke(it) }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // The last value we sampled is the most recent the device saw — hold the fader on it
                // rather than snapping back to the stale poll.
                val sent = pacer.lastSent
                if (sent != null) {
                    pending = sent
                    pendingUntil = System.currentTimeMillis() + PENDING_HOLD_MS
                }
                pacer.reset()
                dragFraction = null
                invalidate()
                return true
            }
        }
        // Other actions are still claimed, so the rest of the gesture stays with this view.
        return true
    }

    /** The 0..1 fraction the touch point maps to along this slider's live end positions. */
    private fun fractionAt(event: MotionEvent, c: WidgetConfig): Float {
        val track = sliderTrack(c)
        return if (c.axis.isVertical) {
            // At least 1px so a collapsed track cannot divide by zero. Y is inverted because the
            // vertical track starts at the bottom.
            val span = (track.startY - track.endY).coerceAtLeast(1f)
            ((track.startY - event.y) / span).coerceIn(0f, 1f)
        } else {
            val span = (track.endX - track.startX).coerceAtLeast(1f)
            ((event.x - track.startX) / span).coerceIn(0f, 1f)
        }
    }

    private companion object {
        const val BAND_FRACTION = 0.14f
        const val CORNER_DP = 4f
        /** Grip rim colour. */
        const val GRIP_EDGE = 0xFF5A6472.toInt()
        /** Grip face colour. */
        const val GRIP_FACE = 0xFFE9ECEF.toInt()
        const val GRIP_LONG_DP = 34f
        const val GRIP_SHORT_DP = 22f
        const val HUB_FRACTION = 0.09f
        const val LABEL_END_SLACK_DP = 4f
        const val LABEL_PITCH_GAP_DP = 3f
        const val MIN_TICK_DP = 6f
        const val MIN_TUBE_DP = 18f
        /**
         * How long a dropped value may hold the fader without confirmation.
         */
        const val PENDING_HOLD_MS = 3000L
        /**
         * Shown in place of the reading when there is no value.
         */
        const val PLACEHOLDER = "\u2014"
        const val READING_GAP_DP = 3f
        const val READING_LINE = 1.35f
        const val TANK_CORNER_DP = 8f
        const val TICK_DP = 4f
        const val TICK_LABEL_GAP_DP = 6f
        const val TICK_TEXT_FRACTION = 0.09f
        const val TRACK_DP = 10f
    }

}
