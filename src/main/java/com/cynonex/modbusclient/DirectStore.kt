package com.cynonex.modbusclient

/**
 * Where a widget's values are written directly: a server, a unit on it and the write itself.
 */
class DirectStore(
    val serverId: String,
    val unitId: Int,
    /** Writes [values] for the widget [config]. */
    val write: (config: WidgetConfig, values: IntArray) -> Unit,
)
