package com.cynonex.modbusclient.ui

/** Menu row action: asks the host to export the project. */
internal class RowForExportProjectAction(private val callbacks: DesignerFragment.MainActivityCallbacks?) : () -> Unit {
    /**
     * Does nothing when no host callbacks were supplied.
     */
    override fun invoke() { callbacks?.onExportProject() }
}
