/*
 * Predicate telling whether a logic block sends the given message id, via RuleRefs.sends.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.LogicBlock

internal class MessageInUseMatcher(private val messageId: String) : (LogicBlock) -> Boolean {
    override fun invoke(it: LogicBlock) = RuleRefs.sends(it, messageId)
}
