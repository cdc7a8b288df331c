package com.cynonex.modbusclient.ui

/** Menu row action: asks the host to lock the design immediately. */
internal class RowForLockDesignNowAction(private val callbacks: DesignerFragment.MainActivityCallbacks?) : () -> Unit {
    /**
     * A no-op when the host supplied no callbacks.
     */
    override fun invoke() { callbacks?.onLockDesignNow() }
}
