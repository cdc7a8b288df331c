package com.cynonex.modbusclient

/**
 * The pages the runtime has left, most recent last, bounded by [capacity].
 * An empty history means there is no previous page.
 */
class PageHistory(private val capacity: Int = CAPACITY) {
    private val pages = ArrayDeque<String>()

    val size: Int get() = pages.size

    /**
     * The page the runtime is leaving. Empty ids are ignored, and the oldest
     * entries are dropped past [capacity].
     */
    fun left(pageId: String) {
        if (pageId.isEmpty()) return
        pages.addLast(pageId)
        // Oldest entries drop first: with capacity 20, a 21st leave removes the earliest page. A
        // capacity of zero or less keeps nothing.
        while (pages.size > capacity) pages.removeFirst()
    }

    /**
     * The page to go back to. Entries equal to [current] or rejected by
     * [usable] are dropped and passed over; null when none is left.
     */
    fun back(current: String, usable: (String) -> Boolean): String? {
        while (pages.isNotEmpty()) {
            // Skipped entries are removed, not just passed over, so a later call never offers them
            // again.
            val page = pages.removeLast()
            if (page != current && usable(page)) return page
        }
        return null
    }

    /** Drops every entry naming [pageId]. */
    fun forget(pageId: String) {
        pages.removeAll { it == pageId }
    }

    fun clear() {
        pages.clear()
    }

    companion object {
        const val CAPACITY = 20
    }
}
