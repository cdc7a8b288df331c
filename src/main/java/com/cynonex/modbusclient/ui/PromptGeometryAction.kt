/*
 * Asks the fragment to open its geometry prompt for the current selection.
 */
package com.cynonex.modbusclient.ui

private class PromptGeometryAction(private val fragment: DesignerFragment) : () -> Unit {
    override fun invoke() {
        fragment.promptForSelectionGeometry()
    }
}
