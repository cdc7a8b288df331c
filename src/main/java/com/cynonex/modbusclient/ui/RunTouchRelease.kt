package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig

/** Touch widgets — on release, write the last value and end the gesture. */
internal class RunTouchRelease(
    private val fragment: DesignerFragment,
    private val config: WidgetConfig
) : (Double) -> Unit {
    override fun invoke(raw: Double) {
        val fail = fragment.viewModel.writeInGesture(
            config.id,
            fragment.formatForWrite(raw, config)
        )
        if (fail != null) fragment.toast(fail)
        // Runs even when the write fails, so a refused release still ends the gesture.
        fragment.viewModel.endGesture(config.id)
    }
}
