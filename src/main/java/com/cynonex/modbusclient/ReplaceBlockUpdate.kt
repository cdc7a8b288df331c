/*
 * Copies a rule with each block whose id equals the given block's id replaced, keeping order; with
 * no match, no block changes.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.RuleContent

private class ReplaceBlockUpdate(private val block: LogicBlock) : (RuleContent) -> RuleContent {
    override fun invoke(rule: RuleContent): RuleContent =
        rule.copy(blocks = rule.blocks.map { if (it.id == block.id) block else it })
}
