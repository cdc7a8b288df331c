/*
 * Writes each raw drag value, formatted for the widget, into its ongoing gesture; ending the
 * gesture is left to the release handler.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig

internal class RunTouchDrag(
    private val fragment: DesignerFragment,
    private val config: WidgetConfig
) : (Double) -> Unit {
    override fun invoke(raw: Double) {
        fragment.viewModel.writeInGesture(
            config.id,
            fragment.formatForWrite(raw, config)
        )
    }
}
