package com.cynonex.modbusclient.logic

/**
 * A block event: the action at [actionIndex] on [branch] of the given block,
 * carried together with the [action] itself.
 */
data class CompiledEvent(
    val eventId: Int,
    val pageId: String,
    val blockId: String,
    val branch: Branch,
    val actionIndex: Int,
    /** The action as authored. */
    val action: LogicAction
)
