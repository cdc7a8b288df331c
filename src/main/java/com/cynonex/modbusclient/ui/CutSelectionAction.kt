/*
 * Defers cutting the given selection to the fragment's confirmation step.
 */
package com.cynonex.modbusclient.ui

private class CutSelectionAction(
    private val fragment: DesignerFragment,
    private val selected: Set<String>
) : () -> Unit {
    override fun invoke() {
        fragment.confirmCut(selected)
    }
}
