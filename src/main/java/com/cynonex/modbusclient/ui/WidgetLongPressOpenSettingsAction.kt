/*
 * Long-press action that holds only a widget id and hands it to openSettings.
 */
package com.cynonex.modbusclient.ui


class WidgetLongPressOpenSettingsAction(
    private val fragment: DesignerFragment,
    private val widgetId: String,
) : Function0<Unit> {
    override fun invoke() {
        fragment.openSettings(widgetId)
    }
}
