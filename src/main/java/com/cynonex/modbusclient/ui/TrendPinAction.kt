/*
 * Pins one widget's trend, shows a toast, then re-renders.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.WidgetConfig

internal class TrendPinAction(
    private val fragment: DesignerFragment,
    private val config: WidgetConfig
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.trends.setPinned(config.id, true)
        fragment.toast(fragment.getString(R.string.trend_at_first))
        // Render comes last so the redraw sees the pinned state.
        fragment.render()
    }
}
