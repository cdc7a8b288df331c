package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R

/**
 * Menu row action: redoes the last undone edit, re-renders and confirms with a toast;
 * when nothing could be redone, tells the user whether the design is locked.
 */
internal class RowForRedoAction(private val fragment: DesignerFragment) : () -> Unit {
    override fun invoke() {
        if (fragment.viewModel.redo()) {
            // Reset before render() so the redone state is treated as not yet rendered.
            fragment.renderedSignature = null; fragment.render()
            fragment.toast(fragment.getString(R.string.redone))
        } else fragment.saidIfLocked()
    }
}
