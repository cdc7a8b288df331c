/*
 * Opens the trend menu for one fixed widget config when it is called with no arguments.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig

private class TrendMenuAction(
    private val fragment: DesignerFragment,
    private val config: WidgetConfig
) : () -> Unit {
    override fun invoke() {
        fragment.showTrendMenu(config)
    }
}
