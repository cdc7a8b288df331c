/*
 * Saves new global settings through the view model, applies them again, tells the host activity
 * and shows a toast.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.GlobalSettings
import com.cynonex.modbusclient.R


class GlobalSettingsSaver(
    private val fragment: DesignerFragment,
) : Function1<GlobalSettings, Unit> {
    override fun invoke(settings: GlobalSettings) {
        // Compared with the old settings before the update; only a running session with a changed
        // timeout, delay, grouping or gap gets the restart message.
        val runAffecting = fragment.viewModel.isRunning &&
            (settings.responseTimeoutMs != fragment.viewModel.settings.responseTimeoutMs ||
                settings.requestDelayMs != fragment.viewModel.settings.requestDelayMs ||
                settings.groupReads != fragment.viewModel.settings.groupReads ||
                settings.maxRegisterGap != fragment.viewModel.settings.maxRegisterGap)
        // If edited returns false, it returns early: nothing is applied, the activity is not told
        // and no toast appears.
        if (!fragment.edited(fragment.viewModel.updateSettings(settings))) return
        fragment.applySettings()
        (fragment.activity as? DesignerFragment.MainActivityCallbacks)?.onSettingsChanged()
        fragment.toast(if (runAffecting) fragment.getString(R.string.settings_restart_run) else fragment.getString(R.string.settings_saved))
    }
}
