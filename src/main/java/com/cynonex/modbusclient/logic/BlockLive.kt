package com.cynonex.modbusclient.logic

/** Live state of one block. */
data class BlockLive(
    val state: BlockState = BlockState.OFF,
    val result: Boolean? = null,
    val inputs: List<Boolean?> = emptyList(),
    /** The value last written, formatted (null = not written). */
    val write: String? = null,
    val writeFailed: Boolean = false,
    /** A numeric result. */
    val value: Float? = null,
    /** Live state of the then/otherwise actions. */
    val actions: List<ActionLive> = emptyList(),
    val elapsedMs: Long? = null,
    val towardsTime2: Boolean? = null,
    /** Counter blocks: the current count. */
    val count: Int? = null,
    val valueIn: Float? = null,
    val manual: Boolean = false,
)
