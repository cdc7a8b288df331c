package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.Page

/**
 * Pages dialog: adds the new page and opens it. If the add is refused, shows the
 * rule page cap when design is allowed, otherwise says the design is locked.
 */
internal class PagesAddPageAction(private val fragment: DesignerFragment) : (Page) -> Unit {
    override fun invoke(page: Page) {
        // A refusal while design is allowed is taken to mean the rule page cap was hit.
        if (fragment.viewModel.addPage(page)) {
            // The page is opened only after the add succeeds.
            fragment.viewModel.openPage(page.id)
            if (page.isRule) fragment.warnOnlineRules()
        } else if (fragment.viewModel.designAllowed) fragment.showRulePageCap()
        else fragment.sayLocked()
    }
}
