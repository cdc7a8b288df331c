/*
 * Inserts the given duplicate right after the block with the given id.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.RuleContent

private class DuplicateBlockUpdate(
    private val blockId: String,
    private val duplicate: LogicBlock,
) :
    (RuleContent) -> RuleContent {
    /**
     * If no block matches, indexOfFirst gives -1, so the duplicate goes to index 0.
     */
    override fun invoke(it: RuleContent) = it.copy(
        blocks = it.blocks.toMutableList()
            .apply { add(indexOfFirst { it.id == blockId } + 1, duplicate) },
    )
}
