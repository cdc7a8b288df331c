package com.cynonex.modbusclient.logic

/**
 * A value transmitted to a Modbus tag. [varId] is the value's variable id,
 * [tagId] is the Modbus tag id and [refreshSeconds] is the write interval.
 * [manualTagId] defaults to empty and [reading] to false.
 */
data class CompiledOutput(
    val varId: Int,
    val tagId: String,
    val pageId: String,
    val blockId: String,
    val refreshSeconds: Int,
    val manualTagId: String = "",
    val reading: Boolean = false
)
