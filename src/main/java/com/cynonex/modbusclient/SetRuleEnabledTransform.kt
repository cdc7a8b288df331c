package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.RuleContent

/** Enables or disables the rule itself. */
class SetRuleEnabledTransform(
    private val enabled: Boolean,
) : (RuleContent) -> RuleContent {
    /**
     * Only the rule-level flag changes; blocks keep their own enabled flags.
     */
    override fun invoke(r: RuleContent): RuleContent = r.copy(enabled = enabled)
}
