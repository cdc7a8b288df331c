/*
 * Computes new widget lists for select-mode editing, each one derived from an input list and a set
 * of selected ids without changing the input. Most operations start from the bounding box of the
 * selected widgets, built by bounds, and then use copy to give the chosen widgets new positions or
 * sizes. align hands the even-spacing cases to spread. Results are written back by id, so list
 * order, which is also z-order, changes only in layer.
 */
package com.cynonex.modbusclient

import kotlin.math.roundToInt

/**
 * Pure, stateless transformations over the editor's widget list for
 * select-mode operations (align, layer order, group move, group scale).
 * Each returns the resulting list; widgets not in the selection are untouched.
 */
object SelectionTools {
    /**
     * The right and bottom edges are x plus width and y plus height, so width and height give the
     * full extent of the box.
     */
    data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
    }

    /**
     * Returns null for an empty selection, and callers return their input unchanged in that case.
     */
    fun bounds(selected: List<WidgetConfig>): Bounds? {
        if (selected.isEmpty()) return null
        return Bounds(
            selected.minOf { it.xDp },
            selected.minOf { it.yDp },
            selected.maxOf { it.xDp + it.widthDp },
            selected.maxOf { it.yDp + it.heightDp },
        )
    }

    enum class Align {
        LEFT, CENTER_H, RIGHT, TOP, MIDDLE, BOTTOM, SPREAD_H, SPREAD_V, SAME_WIDTH, SAME_HEIGHT
    }

    fun align(widgets: List<WidgetConfig>, ids: Set<String>, how: Align): List<WidgetConfig> {
        val sel = widgets.filter { it.id in ids }
        // With fewer than two widgets selected there is nothing to align against, so the same list
        // comes back.
        if (sel.size < 2) return widgets
        val b = bounds(sel) ?: return widgets
        val byId: Map<String, WidgetConfig> = when (how) {
            Align.LEFT -> sel.associate { it.id to it.copy(xDp = b.left) }
            Align.RIGHT -> sel.associate { it.id to it.copy(xDp = b.right - it.widthDp) }
            // Integer division truncates. For example, with left 10, box width 100 and widget
            // width 30, x becomes 10 + 50 - 15 = 45, and the result is clamped at 0.
            Align.CENTER_H -> sel.associate { it.id to it.copy(xDp = (b.left + b.width / 2 - it.widthDp / 2).coerceAtLeast(0)) }
            Align.TOP -> sel.associate { it.id to it.copy(yDp = b.top) }
            Align.BOTTOM -> sel.associate { it.id to it.copy(yDp = b.bottom - it.heightDp) }
            Align.MIDDLE -> sel.associate { it.id to it.copy(yDp = (b.top + b.height / 2 - it.heightDp / 2).coerceAtLeast(0)) }
            Align.SPREAD_H -> spread(sel, b, horizontal = true)
            Align.SPREAD_V -> spread(sel, b, horizontal = false)
            Align.SAME_WIDTH -> {
                val w = sel.maxOf { it.widthDp }
                sel.associate { it.id to it.copy(widthDp = w) }
            }
            Align.SAME_HEIGHT -> {
                val h = sel.maxOf { it.heightDp }
                sel.associate { it.id to it.copy(heightDp = h) }
            }
        }
        // Swaps in the updated copies at their original positions, so stacking order stays the
        // same.
        return widgets.map { byId[it.id] ?: it }
    }

    private fun spread(
        sel: List<WidgetConfig>,
        b: Bounds,
        horizontal: Boolean,
    ): Map<String, WidgetConfig> {
        // Spacing needs at least three widgets; the empty map leaves every widget where it was.
        if (sel.size < 3) return emptyMap()
        val ordered = sel.sortedBy { if (horizontal) it.xDp else it.yDp }
        val span = if (horizontal) b.width else b.height
        val total = ordered.sumOf { if (horizontal) it.widthDp else it.heightDp }
        // For example, a span of 300 with widths adding up to 240 over three widgets gives a gap
        // of 30. Overlapping widgets get a gap of 0 and are packed from the leading edge. Any
        // remainder from the division is lost, so the last widget can end before the box edge.
        val gap = ((span - total) / (ordered.size - 1)).coerceAtLeast(0)
        var cursor = if (horizontal) b.left else b.top
        val out = LinkedHashMap<String, WidgetConfig>()
        for (w in ordered) {
            val moved =
                if (horizontal) w.copy(xDp = cursor) else w.copy(yDp = cursor)
            cursor += (if (horizontal) w.widthDp else w.heightDp) + gap
            out[w.id] = moved
        }
        return out
    }

    enum class Layer { FRONT, FORWARD, BACKWARD, BACK }

    /** List order IS z-order: later elements render on top. */
    fun layer(widgets: List<WidgetConfig>, ids: Set<String>, how: Layer): List<WidgetConfig> {
        if (ids.isEmpty() || widgets.none { it.id in ids }) return widgets
        return when (how) {
            Layer.FRONT -> widgets.filter { it.id !in ids } + widgets.filter { it.id in ids }
            Layer.BACK -> widgets.filter { it.id in ids } + widgets.filter { it.id !in ids }
            Layer.FORWARD -> {
                val l = widgets.toMutableList()
                // Walking from the end lets a run of selected widgets all step up one place
                // together. For [A,B,C] with A and B selected, the result is [C,A,B].
                for (i in l.size - 2 downTo 0) {
                    if (l[i].id in ids && l[i + 1].id !in ids) {
                        l.add(i + 1, l.removeAt(i))
                    }
                }
                l
            }
            Layer.BACKWARD -> {
                val l = widgets.toMutableList()
                // Mirrors FORWARD by walking from the start, so each selected widget passes at
                // most one unselected widget.
                for (i in 1 until l.size) {
                    if (l[i].id in ids && l[i - 1].id !in ids) {
                        l.add(i - 1, l.removeAt(i))
                    }
                }
                l
            }
        }
    }

    /**
     * Each widget is clamped at 0 on its own, so near the edge the relative layout can squeeze
     * together.
     */
    fun move(widgets: List<WidgetConfig>, ids: Set<String>, dxDp: Int, dyDp: Int): List<WidgetConfig> =
        widgets.map {
            if (it.id in ids) {
                it.copy(
                    xDp = (it.xDp + dxDp).coerceAtLeast(0),
                    yDp = (it.yDp + dyDp).coerceAtLeast(0),
                )
            } else {
                it
            }
        }

    const val MIN_SCALE_PERCENT = 10
    const val MAX_SCALE_PERCENT = 500

    fun scale(widgets: List<WidgetConfig>, ids: Set<String>, percent: Int): List<WidgetConfig> {
        if (percent == 100) return widgets
        val b = bounds(widgets.filter { it.id in ids }) ?: return widgets
        // For example, at 50 percent, a widget at x 60 in a box whose left edge is 20 moves to 20
        // + 20 = 40.
        val f = percent / 100.0
        // Scales a coordinate relative to the given origin of the selection box.
        fun at(origin: Int, v: Int) = (origin + ((v - origin) * f).roundToInt()).coerceAtLeast(0)
        return widgets.map {
            if (it.id in ids) {
                it.copy(
                    xDp = at(b.left, it.xDp),
                    yDp = at(b.top, it.yDp),
                    widthDp = (it.widthDp * f).roundToInt().coerceIn(40, 2000),
                    heightDp = (it.heightDp * f).roundToInt().coerceIn(40, 2000),
                )
            } else {
                it
            }
        }
    }

    /** Move a selection so its bounding box top-left lands at (x,y);
     *  preserves relative layout.
     *  Optionally sets the width and/or height of every selected widget. */
    fun place(
        widgets: List<WidgetConfig>,
        ids: Set<String>,
        xDp: Int,
        yDp: Int,
        widthDp: Int? = null,
        heightDp: Int? = null,
    ): List<WidgetConfig> {
        val b = bounds(widgets.filter { it.id in ids }) ?: return widgets
        return widgets.map {
            if (it.id in ids) {
                // For example, with a box left of 30, a widget at x 50 and a target x of 0, the
                // widget's new x is 20.
                it.copy(
                    xDp = (it.xDp - b.left + xDp).coerceAtLeast(0),
                    yDp = (it.yDp - b.top + yDp).coerceAtLeast(0),
                    widthDp = widthDp ?: it.widthDp,
                    heightDp = heightDp ?: it.heightDp,
                )
            } else {
                it
            }
        }
    }
}
