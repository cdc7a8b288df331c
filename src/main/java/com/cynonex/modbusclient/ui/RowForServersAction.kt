package com.cynonex.modbusclient.ui

/** Menu row action: opens the servers list. */
internal class RowForServersAction(private val fragment: DesignerFragment) : () -> Unit {
    /**
     * Delegates to the fragment held since construction; keeps no state of its own.
     */
    override fun invoke() { fragment.showServers() }
}
