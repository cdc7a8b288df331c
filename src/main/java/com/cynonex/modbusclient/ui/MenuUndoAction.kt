/*
 * Menu undo: when undo succeeds it redraws and confirms with a toast; otherwise it leaves the
 * response to saidIfLocked.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R


class MenuUndoAction(
    private val fragment: DesignerFragment,
) : Function0<Unit> {
    override fun invoke() {
        if (fragment.viewModel.undo()) {
            // Cleared first, so render finds no previously rendered signature.
            fragment.renderedSignature = null
            fragment.render()
            fragment.toast(fragment.getString(R.string.undone))
        } else {
            fragment.saidIfLocked()
        }
    }
}
