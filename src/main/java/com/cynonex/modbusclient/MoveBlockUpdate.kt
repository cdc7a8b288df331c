/*
 * Returns rule content with one block moved between list positions.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.RuleContent

private class MoveBlockUpdate(
    private val to: Int,
    private val from: Int,
) : (RuleContent) -> RuleContent {
    /**
     * Removal runs before insertion, so moving from 0 to 2 on A, B, C gives B, C, A.
     */
    override fun invoke(it: RuleContent) =
        it.copy(blocks = it.blocks.toMutableList().apply { add(to, removeAt(from)) })
}
