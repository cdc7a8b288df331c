/*
 * Asks the fragment to open its scale prompt for the current selection.
 */
package com.cynonex.modbusclient.ui

private class PromptScaleAction(private val fragment: DesignerFragment) : () -> Unit {
    override fun invoke() {
        fragment.promptForSelectionScale()
    }
}
