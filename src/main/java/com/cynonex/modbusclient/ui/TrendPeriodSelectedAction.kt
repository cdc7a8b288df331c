/*
 * Applies a period picked in the trend period dialog to one widget.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.TrendPeriod
import com.cynonex.modbusclient.WidgetConfig

internal class TrendPeriodSelectedAction(
    private val fragment: DesignerFragment,
    private val config: WidgetConfig
) : (TrendPeriod) -> Unit {
    override fun invoke(picked: TrendPeriod) {
        fragment.viewModel.selectTrendPeriod(config.id, picked)
        // Re-render after the change so the display reflects the new period.
        fragment.render()
    }
}
