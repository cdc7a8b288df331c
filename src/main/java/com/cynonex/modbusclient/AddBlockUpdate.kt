/*
 * Returns a copy of rule content with the given block appended at the end of its blocks.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.RuleContent

private class AddBlockUpdate(private val block: LogicBlock) : (RuleContent) -> RuleContent {
    override fun invoke(it: RuleContent) = it.copy(blocks = it.blocks + block)
}
