/*
 * Callback that saves an edited widget through the view model and passes the result to edited.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig


class WidgetUpdate(
    private val fragment: DesignerFragment,
) : Function1<WidgetConfig, Unit> {
    override fun invoke(it: WidgetConfig) {
        fragment.edited(fragment.viewModel.updateWidget(it))
    }
}
