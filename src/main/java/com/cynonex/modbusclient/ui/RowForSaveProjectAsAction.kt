package com.cynonex.modbusclient.ui

/** Menu row action: asks the host to save the project under a new name. */
internal class RowForSaveProjectAsAction(private val callbacks: DesignerFragment.MainActivityCallbacks?) : () -> Unit {
    /**
     * Does nothing when no host callbacks were supplied.
     */
    override fun invoke() { callbacks?.onSaveProjectAs() }
}
