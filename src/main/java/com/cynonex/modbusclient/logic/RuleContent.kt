package com.cynonex.modbusclient.logic

/** A rule's content: whether it is enabled, its execution order and its [blocks]. */
data class RuleContent(
    val enabled: Boolean = true,
    val executionOrder: Int = 0,
    val blocks: List<LogicBlock> = emptyList(),
) {
    /** The block with the given id, or null. */
    fun block(id: String): LogicBlock? = blocks.find { it.id == id }
}
