/*
 * Long-press action bound to one widget config, which it hands to the fragment's undrawToTag when
 * invoked.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig


class WidgetLongPressUndrawToTagAction(
    private val fragment: DesignerFragment,
    private val widget: WidgetConfig,
) : Function0<Unit> {
    override fun invoke() {
        fragment.undrawToTag(widget)
    }
}
