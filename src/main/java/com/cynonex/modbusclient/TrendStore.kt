package com.cynonex.modbusclient

/**
 * The frames recorded for each trend widget, keyed by widget id.
 *
 * One [Frame] is one reading of all of the series at once.
 */
class TrendStore {

    /** One reading of all the series at the moment [atMs]. */
    class Frame(val atMs: Long, val values: DoubleArray)

    private val byWidget = LinkedHashMap<String, ArrayDeque<Frame>>()

    /** Trends marked as kept via [setPinned]. */
    private val pinned = LinkedHashSet<String>()

    /**
     * The window a trend was asked to show, keyed by its id, without replacing
     * the period stored in the widget ([holdPeriod]).
     */
    private val heldPeriods = LinkedHashMap<String, TrendPeriod>()

    /** Marks or unmarks a trend as pinned. */
    fun setPinned(widgetId: String, value: Boolean) {
        if (value) pinned += widgetId else pinned -= widgetId
    }

    fun isPinned(widgetId: String): Boolean = widgetId in pinned

    /**
     * Holds a trend at a window other than the one stored in its widget. [shown]
     * answers with [period] for as long as it is held.
     */
    fun holdPeriod(widgetId: String, period: TrendPeriod) {
        heldPeriods[widgetId] = period
    }

    /** [widget], with its trend period replaced by the held one if there is one. */
    fun shown(widget: WidgetConfig): WidgetConfig =
        heldPeriods[widget.id]?.takeIf { it != widget.trendPeriod }?.let { widget.copy(trendPeriod = it) } ?: widget

    /** Drops every held period. */
    fun releasePeriods() = heldPeriods.clear()

    /**
     * Records one frame of [values] at [atMs], keeping at most one every
     * [everyMs] and at most [keep]. Returns whether anything was stored.
     */
    fun record(widgetId: String, values: DoubleArray, atMs: Long, everyMs: Int, keep: Int): Boolean {
        val frames = byWidget.getOrPut(widgetId) { ArrayDeque() }
        val lastFrame = frames.lastOrNull()
        // Readings closer than everyMs to the last kept frame are dropped, not merged. With
        // everyMs 1,250 and the last frame at 10,000, anything before 11,250 is refused. A clock
        // that steps backwards gives a negative gap, so that reading is dropped too.
        if (lastFrame != null && atMs - lastFrame.atMs < everyMs) return false
        frames.addLast(Frame(atMs, values))
        // A keep below 2 is treated as 2, so at least two frames stay once recorded; the oldest
        // frames go first.
        while (frames.size > keep.coerceAtLeast(2)) frames.removeFirst()
        return true
    }

    /**
     * A copy, so frames recorded later do not change a list a caller already holds.
     */
    fun frames(widgetId: String): List<Frame> = byWidget[widgetId]?.toList().orEmpty()

    fun clear(widgetId: String) {
        // The held period is kept; only retain and clearAll drop it.
        byWidget.remove(widgetId)
        pinned -= widgetId
    }

    /** Forgets every widget not in [widgetIds]. */
    fun retain(widgetIds: Set<String>) {
        // Removing keys through the key view removes their frame deques from the map as well.
        byWidget.keys.retainAll(widgetIds)
        pinned.retainAll(widgetIds)
        heldPeriods.keys.retainAll(widgetIds)
    }

    fun clearAll() {
        byWidget.clear()
        pinned.clear()
        heldPeriods.clear()
    }
}
