package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.project.Page

/**
 * Pages dialog: enables or disables a rule page. Refused while the system is running
 * or the design is locked (the returned text says why); enabling shows the online
 * rules warning.
 */
internal class PagesSetRuleEnabledAction(private val fragment: DesignerFragment) : (Page, Boolean) -> String? {
    override fun invoke(page: Page, enabled: Boolean): String? {
        return when {
            // Checked first, so a running system gets the stop hint even when the design is also
            // locked.
            fragment.viewModel.isRunning -> fragment.getString(R.string.hint_stop_before_rules)
            fragment.viewModel.setRuleEnabled(page.id, enabled) -> {
                // The warning appears only after a successful enable.
                if (enabled) fragment.warnOnlineRules()
                null
            }
            else -> fragment.getString(R.string.design_locked)
        }
    }
}
