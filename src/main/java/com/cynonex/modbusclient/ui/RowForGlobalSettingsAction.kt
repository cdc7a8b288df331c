package com.cynonex.modbusclient.ui

/** Menu row action: opens the designer's global settings. */
internal class RowForGlobalSettingsAction(private val fragment: DesignerFragment) : () -> Unit {
    /**
     * Delegates to the fragment held since construction; keeps no state of its own.
     */
    override fun invoke() { fragment.showGlobalSettings() }
}
