package com.cynonex.modbusclient.ui

/** Menu row action: asks the host to show the design lock options. */
internal class RowForDesignLockAction(private val callbacks: DesignerFragment.MainActivityCallbacks?) : () -> Unit {
    /**
     * A no-op when the host supplied no callbacks.
     */
    override fun invoke() { callbacks?.onDesignLock() }
}
