package com.cynonex.modbusclient.ui

/** Pages dialog: true when another rule page fits; otherwise shows the rule page cap
 * and returns false. */
internal class PagesRoomForRulePageAction(private val fragment: DesignerFragment) : () -> Boolean {
    /**
     * The cap dialog is shown as a side effect whenever false is returned.
     */
    override fun invoke(): Boolean =
        fragment.viewModel.hasRoomForRulePage().also { ok -> if (!ok) fragment.showRulePageCap() }
}
