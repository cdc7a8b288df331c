package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.project.Page

/** Pages dialog: moves a rule page. Refused while the system is running or the
 * design is locked; the returned text says why. */
internal class PagesMoveRulePageAction(private val fragment: DesignerFragment) : (Page, Boolean) -> String? {
    override fun invoke(page: Page, down: Boolean): String? = when {
        // Running is checked first, so it takes precedence over a locked design.
        fragment.viewModel.isRunning -> fragment.getString(R.string.hint_stop_before_rules)
        // Any false is reported as design locked.
        fragment.viewModel.moveRulePage(page.id, down) -> null
        else -> fragment.getString(R.string.design_locked)
    }
}
