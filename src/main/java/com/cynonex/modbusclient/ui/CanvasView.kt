package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.WidgetConfig
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Casts these layout params to [FrameLayout.LayoutParams]; throws if they are
 * of another kind.
 */
fun ViewGroup.LayoutParams.asFrame(): FrameLayout.LayoutParams =
    this as FrameLayout.LayoutParams

/**
 * The page surface: holds one child view per widget at the widget's dp frame, draws the grid,
 * the selection and the empty-page hint, and turns design gestures (tap, double tap, long press,
 * drag, resize, lasso) into [Listener] calls. The model changes only through the listener; while
 * a drag or resize runs the views move here and the listener gets the result on release.
 * While not editable (running) the children get the touches themselves.
 */
class CanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** What the canvas tells its owner; positions and sizes are in dp. */
    interface Listener {
        /** A design gesture came while the design is locked. */
        fun onDesignRefused()
        fun onCanvasTapped()
        fun onCanvasDoubleTapped(xDp: Int, yDp: Int)
        fun onWidgetTapped(widgetId: String)
        /** A drag starts on this widget; it should be selected so the drag moves it. */
        fun onWidgetPressedForDrag(widgetId: String)
        fun onWidgetDoubleTapped(widgetId: String)
        fun onWidgetLongPressed(widgetId: String)
        fun onLassoSelection(widgetIds: Set<String>)
        fun onSelectionMoved(dxDp: Int, dyDp: Int)
        fun onWidgetGeometryChanged(widgetId: String, xDp: Int, yDp: Int, widthDp: Int, heightDp: Int)
    }

    private var listener: Listener? = null
    private var emptyHint: String? = null
    private var editable = false
    private var refusesDesign = false
    private var showGrid = true
    private var snapToGrid = false
    private var gridSizeDp = 8
    private var selection: Set<String> = emptySet()

    private val density get() = resources.displayMetrics.density

    /** The canvas width in dp. */
    val widthDp: Int get() = (width / density).toInt()

    /** The canvas height in dp. */
    val heightDp: Int get() = (height / density).toInt()

    private val gridPaint = Paint().apply { color = 0x22808080; strokeWidth = 1f }
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.brand_primary)
    }
    private val lassoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.brand_primary)
    }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.status_idle)
        textAlign = Paint.Align.CENTER
    }

    init {
        // The grid, selection and hint are drawn by this group itself.
        setWillNotDraw(false)
        selectionPaint.strokeWidth = 2 * density
        lassoPaint.strokeWidth = density
        lassoPaint.pathEffect = DashPathEffect(floatArrayOf(6 * density, 4 * density), 0f)
        hintPaint.textSize = 16 * density
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** Shown while the page holds no widget. */
    fun setEmptyHint(text: String) {
        emptyHint = text
        invalidate()
    }

    /** Design gestures are on; off while running, when the widgets get the touches. */
    fun setEditable(editable: Boolean) {
        this.editable = editable
        invalidate()
    }

    /** The design is locked: drags, resizes and lassos are refused through the listener. */
    fun setRefusesDesign(refuses: Boolean) {
        refusesDesign = refuses
    }

    fun setShowGrid(show: Boolean) {
        showGrid = show
        invalidate()
    }

    fun setSnapToGrid(snap: Boolean) {
        snapToGrid = snap
    }

    fun setGridSizeDp(sizeDp: Int) {
        gridSizeDp = sizeDp
        invalidate()
    }

    /** The ids of the selected widgets, outlined and moved together. */
    fun setSelection(widgetIds: Set<String>) {
        selection = widgetIds
        invalidate()
    }

    /** Puts a widget's view at the widget's frame. */
    fun place(view: View, widget: WidgetConfig) {
        val params = (view.layoutParams as? LayoutParams) ?: LayoutParams(0, 0)
        params.width = px(widget.widthDp)
        params.height = px(widget.heightDp)
        params.leftMargin = px(widget.xDp)
        params.topMargin = px(widget.yDp)
        view.layoutParams = params
    }

    private fun px(dp: Int): Int = (dp * density).roundToInt()
    private fun dp(px: Float): Int = (px / density).roundToInt()

    /** A drag offset in dp, on the grid when snapping is on. */
    private fun snapped(dp: Int): Int =
        if (snapToGrid && gridSizeDp > 0) (dp.toFloat() / gridSizeDp).roundToInt() * gridSizeDp else dp

    // --- drawing ---------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showGrid && editable && gridSizeDp > 0) {
            val step = gridSizeDp * density
            var x = step
            while (x < width) { canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint); x += step }
            var y = step
            while (y < height) { canvas.drawLine(0f, y, width.toFloat(), y, gridPaint); y += step }
        }
        if (childCount == 0) emptyHint?.let { canvas.drawText(it, width / 2f, height / 2f, hintPaint) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The outlines are drawn over the children, and only while designing.
        if (editable) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.tag in selection) canvas.drawRect(frameOf(child), selectionPaint)
            }
            if (selection.size == 1) selectedView()?.let { canvas.drawRect(handleOf(it), selectionPaint) }
        }
        lasso?.let { canvas.drawRect(it, lassoPaint) }
    }

    private fun frameOf(child: View) = RectF(
        child.left + child.translationX,
        child.top + child.translationY,
        child.right + child.translationX,
        child.bottom + child.translationY,
    )

    /** The resize handle at the bottom-right corner of a selected widget. */
    private fun handleOf(child: View): RectF {
        val size = HANDLE_DP * density
        val frame = frameOf(child)
        return RectF(frame.right - size, frame.bottom - size, frame.right, frame.bottom)
    }

    private fun selectedView(): View? =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it.tag == selection.singleOrNull() }

    // --- touches -----------------------------------------------------------------

    private enum class Drag { NONE, MOVE, RESIZE, LASSO }

    private var drag = Drag.NONE
    private var downX = 0f
    private var downY = 0f
    private var downOn: View? = null
    private var dragging = false
    private var lasso: RectF? = null
    private var resizeFrom: Pair<Int, Int>? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val id = hit(e.x, e.y)?.tag as? String
            if (id != null) listener?.onWidgetTapped(id) else listener?.onCanvasTapped()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val id = hit(e.x, e.y)?.tag as? String
            if (id != null) listener?.onWidgetDoubleTapped(id) else listener?.onCanvasDoubleTapped(dp(e.x), dp(e.y))
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // A press that already became a drag is not a long press.
            if (dragging) return
            val id = hit(e.x, e.y)?.tag as? String ?: return
            listener?.onWidgetLongPressed(id)
        }
    })

    /** The topmost widget view under a point. */
    private fun hit(x: Float, y: Float): View? =
        (childCount - 1 downTo 0).map { getChildAt(it) }.firstOrNull { frameOf(it).contains(x, y) }

    // Designing takes every touch; running leaves them to the widgets.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = editable || refusesDesign

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!editable && !refusesDesign) return super.onTouchEvent(event)
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                dragging = false
                downOn = hit(event.x, event.y)
                val single = selectedView()
                drag = when {
                    single != null && handleOf(single).contains(event.x, event.y) -> Drag.RESIZE.also { downOn = single }
                    downOn != null -> Drag.MOVE
                    else -> Drag.LASSO
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    dragging = true
                    // A locked design refuses the gesture, once per press.
                    if (refusesDesign) {
                        drag = Drag.NONE
                        listener?.onDesignRefused()
                    } else if (drag == Drag.MOVE) {
                        val id = downOn?.tag as? String
                        if (id != null && id !in selection) listener?.onWidgetPressedForDrag(id)
                    }
                }
                if (dragging) dragTo(dx, dy)
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) release(event.x - downX, event.y - downY)
                endDrag()
            }
            MotionEvent.ACTION_CANCEL -> {
                resetTranslations()
                // A cancelled resize puts the view back at the size it had at the press.
                if (drag == Drag.RESIZE) resizeFrom?.let { (w, h) ->
                    downOn?.let { view -> view.layoutParams = view.layoutParams.asFrame().apply { width = w; height = h } }
                }
                endDrag()
            }
        }
        return true
    }

    private fun dragTo(dx: Float, dy: Float) {
        when (drag) {
            Drag.MOVE -> {
                val sdx = px(snapped(dp(dx))).toFloat()
                val sdy = px(snapped(dp(dy))).toFloat()
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child.tag in selection) {
                        child.translationX = sdx
                        child.translationY = sdy
                    }
                }
            }
            Drag.RESIZE -> {
                val view = downOn ?: return
                val params = view.layoutParams.asFrame()
                // The drag is measured from the press, so the size at the press is kept.
                val (w, h) = resizeFrom ?: (params.width to params.height).also { resizeFrom = it }
                params.width = max(px(MIN_SIZE_DP), w + dx.toInt())
                params.height = max(px(MIN_SIZE_DP), h + dy.toInt())
                view.layoutParams = params
            }
            Drag.LASSO -> lasso = RectF(min(downX, downX + dx), min(downY, downY + dy), max(downX, downX + dx), max(downY, downY + dy))
            Drag.NONE -> Unit
        }
        invalidate()
    }

    private fun release(dx: Float, dy: Float) {
        when (drag) {
            Drag.MOVE -> {
                resetTranslations()
                val dxDp = snapped(dp(dx))
                val dyDp = snapped(dp(dy))
                if (dxDp != 0 || dyDp != 0) listener?.onSelectionMoved(dxDp, dyDp)
            }
            Drag.RESIZE -> {
                val view = downOn ?: return
                val params = view.layoutParams.asFrame()
                val id = view.tag as? String ?: return
                listener?.onWidgetGeometryChanged(
                    id,
                    dp(params.leftMargin.toFloat()),
                    dp(params.topMargin.toFloat()),
                    snapped(dp(params.width.toFloat())).coerceAtLeast(MIN_SIZE_DP),
                    snapped(dp(params.height.toFloat())).coerceAtLeast(MIN_SIZE_DP),
                )
            }
            Drag.LASSO -> {
                val area = lasso ?: return
                val ids = (0 until childCount).map { getChildAt(it) }
                    .filter { RectF.intersects(area, frameOf(it)) }
                    .mapNotNull { it.tag as? String }
                    .toSet()
                listener?.onLassoSelection(ids)
            }
            Drag.NONE -> Unit
        }
    }

    private fun resetTranslations() {
        for (i in 0 until childCount) {
            getChildAt(i).translationX = 0f
            getChildAt(i).translationY = 0f
        }
    }

    private fun endDrag() {
        drag = Drag.NONE
        dragging = false
        downOn = null
        lasso = null
        resizeFrom = null
        invalidate()
    }

    private companion object {
        /** The side of the resize handle. */
        const val HANDLE_DP = 16

        /** The smallest size a resize leaves. */
        const val MIN_SIZE_DP = 16
    }
}
