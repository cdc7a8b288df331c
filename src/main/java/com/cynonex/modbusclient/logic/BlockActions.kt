package com.cynonex.modbusclient.logic

/**
 * A block's actions: the [then] actions and the [otherwise] actions,
 * plus a stored [refreshSeconds].
 */
data class BlockActions(
    val then: List<LogicAction> = emptyList(),
    val otherwise: List<LogicAction> = emptyList(),
    val refreshSeconds: Int = 0,
)
