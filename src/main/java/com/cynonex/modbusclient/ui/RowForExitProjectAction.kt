package com.cynonex.modbusclient.ui

/** Menu row action: asks the host to exit the open project. */
internal class RowForExitProjectAction(private val callbacks: DesignerFragment.MainActivityCallbacks?) : () -> Unit {
    /**
     * Does nothing when no host callbacks were supplied.
     */
    override fun invoke() { callbacks?.onExitProject() }
}
