/*
 * Returns rule content without any block whose id matches; an unmatched id changes nothing.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.RuleContent

private class DeleteBlockUpdate(private val blockId: String) : (RuleContent) -> RuleContent {
    override fun invoke(it: RuleContent) = it.copy(blocks = it.blocks.filterNot { it.id == blockId })
}
