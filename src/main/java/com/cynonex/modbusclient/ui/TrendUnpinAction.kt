/*
 * Unpins one widget's trend, the inverse of TrendPinAction, then toasts and re-renders.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.WidgetConfig

internal class TrendUnpinAction(
    private val fragment: DesignerFragment,
    private val config: WidgetConfig
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.trends.setPinned(config.id, false)
        fragment.toast(fragment.getString(R.string.trend_at_last))
        // Render after the flag change so the redraw sees it unpinned.
        fragment.render()
    }
}
