package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.cynonex.modbusclient.TrendStore
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind

/**
 * Draws a chart widget's series: for a trend, the recorded frames over the widget's period
 * (the latest window, or the first one while pinned); for a bar chart, one bar per series from
 * the current readings. The Y axis is the widget's scale, or follows the readings when its
 * [com.cynonex.modbusclient.ScaleMode] is auto. A tap asks the host for the chart's menu.
 */
class ChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var config: WidgetConfig? = null
    private var frames: List<TrendStore.Frame> = emptyList()
    private var values: DoubleArray = DoubleArray(0)
    private var now: Long = 0
    private var pinned = false
    private var live = false

    private val density get() = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val gridPaint = Paint().apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /** What the host runs when the chart's menu is asked for. */
    fun setOnMenuRequested(action: () -> Unit) {
        setOnClickListener { action() }
    }

    /**
     * Shows [config]'s series: [frames] are a trend's recorded samples, [values] this cycle's
     * reading of each series (NaN when missing), [now] the instant they were taken. A [pinned]
     * trend shows its first window; a [live] one follows [now].
     */
    fun bind(
        config: WidgetConfig,
        frames: List<TrendStore.Frame>,
        values: DoubleArray,
        now: Long,
        pinned: Boolean,
        live: Boolean,
    ) {
        this.config = config
        this.frames = frames
        this.values = values
        this.now = now
        this.pinned = pinned
        this.live = live
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val config = config ?: return
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        if (right <= left || bottom <= top) return
        val (low, high) = yRange(config)

        if (config.showGrid) {
            gridPaint.color = config.gridColor
            gridPaint.strokeWidth = density
            val divisions = config.scaleDivisions.coerceAtLeast(1)
            for (i in 0..divisions) {
                val y = bottom - (bottom - top) * i / divisions
                canvas.drawLine(left, y, right, y, gridPaint)
            }
        }
        fun yOf(value: Double): Float =
            (bottom - (bottom - top) * ((value - low) / (high - low)).coerceIn(0.0, 1.0)).toFloat()

        if (config.kind == WidgetKind.TREND) {
            val span = config.trendPeriod.millis
            // Pinned, the window starts at the first frame; otherwise it ends now.
            val start = if (pinned) frames.firstOrNull()?.atMs ?: now else now - span
            linePaint.strokeWidth = 2 * density
            config.series.forEachIndexed { index, series ->
                path.reset()
                var open = false
                for (frame in frames) {
                    val value = frame.values.getOrNull(index) ?: Double.NaN
                    val x = left + (right - left) * ((frame.atMs - start).toFloat() / span)
                    // A missing reading breaks the line.
                    if (value.isNaN() || x < left || x > right) {
                        open = false
                        continue
                    }
                    if (open) path.lineTo(x, yOf(value)) else path.moveTo(x, yOf(value))
                    open = true
                }
                linePaint.color = series.color
                canvas.drawPath(path, linePaint)
            }
        } else {
            val count = config.series.size
            if (count == 0) return
            val slot = (right - left) / count
            config.series.forEachIndexed { index, series ->
                val value = values.getOrNull(index) ?: Double.NaN
                if (value.isNaN()) return@forEachIndexed
                fillPaint.color = series.color
                val x = left + slot * index
                canvas.drawRect(x + slot * BAR_GAP, yOf(value), x + slot * (1 - BAR_GAP), bottom, fillPaint)
            }
        }

        if (config.showLegend) {
            textPaint.textSize = LEGEND_SP * resources.displayMetrics.scaledDensity
            var x = left + 4 * density
            val y = top + textPaint.textSize
            config.series.forEachIndexed { index, series ->
                textPaint.color = series.color
                val label = series.displayLabel(index)
                canvas.drawText(label, x, y, textPaint)
                x += textPaint.measureText(label) + 8 * density
            }
        }
    }

    /** The Y axis: the widget's scale, or the readings' span when auto. */
    private fun yRange(config: WidgetConfig): Pair<Double, Double> {
        if (config.scaleMode.isAuto) {
            val seen = (frames.flatMap { it.values.asList() } + values.asList()).filterNot { it.isNaN() }
            val low = seen.minOrNull()
            val high = seen.maxOrNull()
            if (low != null && high != null) {
                return if (high > low) low to high else (low - 1) to (high + 1)
            }
        }
        return if (config.scaleMax > config.scaleMin) config.scaleMin to config.scaleMax else 0.0 to 1.0
    }

    private companion object {
        /** The share of a bar's slot left empty on each side. */
        const val BAR_GAP = 0.15f

        const val LEGEND_SP = 10f
    }
}
