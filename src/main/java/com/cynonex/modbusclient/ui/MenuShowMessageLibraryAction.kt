/*
 * Menu callback that opens the fragment's message library.
 */
package com.cynonex.modbusclient.ui


class MenuShowMessageLibraryAction(
    private val fragment: DesignerFragment,
) : Function0<Unit> {
    override fun invoke() {
        fragment.showMessageLibrary()
    }
}
