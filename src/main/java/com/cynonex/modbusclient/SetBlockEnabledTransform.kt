package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.RuleContent

/** Enables or disables one logic block of a rule. */
class SetBlockEnabledTransform(
    private val blockId: String,
    private val enabled: Boolean,
) : (RuleContent) -> RuleContent {
    /**
     * An unknown blockId changes nothing; the rule's own enabled flag is untouched.
     */
    override fun invoke(r: RuleContent): RuleContent =
        r.copy(blocks = r.blocks.map { if (it.id == blockId) it.copy(enabled = enabled) else it })
}
