/*
 * Callable action that asks the view model to copy one widget by id, then toasts a confirmation
 * with its caption.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.WidgetConfig

internal class CopyWidgetAction(
    private val fragment: DesignerFragment,
    private val widgetId: String,
    private val widget: WidgetConfig,
) : () -> Unit {

    override fun invoke() {
        fragment.viewModel.copyWidget(widgetId)
        // Caption comes from the config passed in at construction.
        fragment.toast(fragment.getString(R.string.copied_widget, widget.caption))
    }
}
