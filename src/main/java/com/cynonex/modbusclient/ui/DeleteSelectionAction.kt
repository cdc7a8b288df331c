/*
 * Hands the selection to the fragment's delete-confirmation step rather than deleting directly.
 */
package com.cynonex.modbusclient.ui

private class DeleteSelectionAction(
    private val fragment: DesignerFragment,
    private val selected: Set<String>
) : () -> Unit {
    override fun invoke() {
        fragment.confirmDeleteSelection(selected)
    }
}
