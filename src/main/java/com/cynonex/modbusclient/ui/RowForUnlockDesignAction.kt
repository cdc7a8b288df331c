package com.cynonex.modbusclient.ui

/** Menu row action: asks the host to unlock the design. */
internal class RowForUnlockDesignAction(private val callbacks: DesignerFragment.MainActivityCallbacks?) : () -> Unit {
    /**
     * A no-op when the host supplied no callbacks.
     */
    override fun invoke() { callbacks?.onUnlockDesign() }
}
