package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.Features
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.project.Page

/**
 * Pages dialog: deletes a page. Returns why it was refused (design locked, rules
 * on a running system, last page kept), or a note on cleared navigation targets and
 * rule actions; null when there is nothing to report.
 */
internal class PagesDeletePageAction(private val fragment: DesignerFragment) : (Page) -> String? {
    override fun invoke(page: Page): String? = when {
        // The lock is checked before running, so a locked design never gets the stop hint.
        !fragment.viewModel.designAllowed -> fragment.getString(R.string.design_locked)
        page.isRule && fragment.viewModel.isRunning -> fragment.getString(R.string.hint_stop_before_rules)
        else -> {
            // When both counts are zero, the result is null, not an empty string.
            val r = fragment.viewModel.deletePage(page.id)
            // Null means the last page was kept; the wording depends on Features.logic.
            if (r == null) {
                fragment.getString(if (Features.logic) R.string.last_page_kept else R.string.last_page_kept_stable)
            } else {
                // Either count can be nonzero; join the notes that apply.
                listOfNotNull(
                    r.pageButtons.takeIf { it > 0 }?.let { fragment.getString(R.string.nav_targets_cleared, it) },
                    r.ruleActions.takeIf { it > 0 }?.let {
                        fragment.resources.getQuantityString(R.plurals.logic_page_actions_cleared, it, it)
                    },
                ).joinToString(" ").ifEmpty { null }
            }
        }
    }
}
