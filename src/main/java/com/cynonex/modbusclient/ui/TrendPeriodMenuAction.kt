/*
 * Opens the trend period dialog for one widget, starting at the period it currently shows.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig

internal class TrendPeriodMenuAction(
    private val fragment: DesignerFragment,
    private val config: WidgetConfig
) : () -> Unit {
    override fun invoke() {
        // The picked period comes back through a TrendPeriodSelectedAction bound to the same
        // config.
        TrendPeriodDialog.show(
            fragment.requireContext(),
            fragment.viewModel.trends.shown(config).trendPeriod,
            TrendPeriodSelectedAction(fragment, config)
        )
    }
}
