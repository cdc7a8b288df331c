/*
 * Menu callback that asks the fragment to cycle its bit preview.
 */
package com.cynonex.modbusclient.ui


class MenuCycleBitPreviewAction(
    private val fragment: DesignerFragment,
) : Function0<Unit> {
    override fun invoke() {
        fragment.cycleBitPreview()
    }
}
