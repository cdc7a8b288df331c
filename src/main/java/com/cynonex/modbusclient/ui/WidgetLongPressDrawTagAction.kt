/*
 * Long-press action bound to one widget config, which it passes to the fragment's drawTagAs.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig


class WidgetLongPressDrawTagAction(
    private val fragment: DesignerFragment,
    private val widget: WidgetConfig,
) : Function0<Unit> {
    override fun invoke() {
        fragment.drawTagAs(widget)
    }
}
