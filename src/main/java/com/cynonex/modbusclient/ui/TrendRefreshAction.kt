/*
 * Clears the stored trend for one widget, toasts, then re-renders.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.WidgetConfig

internal class TrendRefreshAction(
    private val fragment: DesignerFragment,
    private val config: WidgetConfig
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.trends.clear(config.id)
        fragment.toast(fragment.getString(R.string.trend_refreshed))
        // Rendering after the clear draws the emptied trend.
        fragment.render()
    }
}
