/*
 * Long-press action bound to one widget; when invoked, it asks the fragment to confirm deleting
 * that widget.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetConfig


class WidgetLongPressConfirmDeleteAction(
    private val fragment: DesignerFragment,
    private val widget: WidgetConfig,
) : Function0<Unit> {
    override fun invoke() {
        fragment.confirmDelete(widget)
    }
}
