/*
 * Binds a canvas position in dp so that pasting places the widget there.
 */
package com.cynonex.modbusclient.ui

private class CanvasDoubleTapPaste(
    private val fragment: DesignerFragment,
    private val xDp: Int,
    private val yDp: Int
) : () -> Unit {
    override fun invoke() {
        fragment.pasteWidget(xDp, yDp)
    }
}
