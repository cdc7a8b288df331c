package com.cynonex.modbusclient

/**
 * Widgets currently held, keyed by id, in the order they were held.
 */
class HeldWidgets {

    /** id -> the widget, from the instant it was held until it was let go. */
    private val held = LinkedHashMap<String, WidgetConfig>()

    /** Hold a widget, replacing any held widget with the same id. */
    fun hold(widget: WidgetConfig) {
        // A re-held id replaces the widget but keeps its first position in iteration order.
        held[widget.id] = widget
    }

    /** The held widget with this id. Null when not held. */
    fun get(widgetId: String): WidgetConfig? = held[widgetId]

    /** Let go of a held widget, returning it. Null when it was not being held. */
    fun letGo(widgetId: String): WidgetConfig? = held.remove(widgetId)

    fun clear() = held.clear()

    /**
     * [page] followed by every held widget whose id is not already on that page.
     */
    fun withPage(page: List<WidgetConfig>): List<WidgetConfig> {
        // Returns the same list instance when nothing is held.
        if (held.isEmpty()) return page
        val pageIds = page.mapTo(HashSet(), WidgetConfig::id)
        // For a shared id, the page's copy wins. Held extras follow in hold order.
        return page + held.values.filter { it.id !in pageIds }
    }
}
