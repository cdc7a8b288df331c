package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

/** Whether a rule's event-page target is a real gui page — false when the page
 *  is gone or is itself a rule. */
class RuleEventTargetCheck(
    private val project: Project,
) : (String) -> Boolean {
    override fun invoke(id: String): Boolean {
        // An id with no page returns false before isRule is read.
        val target = project.page(id) ?: return false
        return !target.isRule
    }
}
