package com.cynonex.modbusclient.logic

/** Writes made elsewhere: [widgets], [alarms] and the set of [widgetTags]. */
data class OtherWrites(
    val widgets: List<LogicPoint> = emptyList(),
    val alarms: List<LogicPoint> = emptyList(),
    val widgetTags: Set<String> = emptySet(),
) {
    companion object {
        /**
         * Shared default with all three collections empty, for when nothing else writes.
         */
        val NONE = OtherWrites()
    }
}
