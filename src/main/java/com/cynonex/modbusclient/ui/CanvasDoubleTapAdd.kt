/*
 * Binds a fixed canvas position in dp so that a widget of the chosen kind is added there.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.WidgetKind

private class CanvasDoubleTapAdd(
    private val fragment: DesignerFragment,
    private val xDp: Int,
    private val yDp: Int
) : (WidgetKind) -> Unit {
    override fun invoke(kind: WidgetKind) {
        fragment.addWidget(kind, xDp, yDp)
    }
}
