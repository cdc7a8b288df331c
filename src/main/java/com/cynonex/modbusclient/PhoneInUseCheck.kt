package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.LogicBlock

/** Whether a rule block texts this phone-book entry, via RuleRefs.texts. */
class PhoneInUseCheck(
    private val phoneId: String,
) : (LogicBlock) -> Boolean {
    /**
     * Checks only the single block passed in; callers iterate blocks themselves.
     */
    override fun invoke(b: LogicBlock): Boolean = RuleRefs.texts(b, phoneId)
}
