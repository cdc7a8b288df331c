/*
 * Wraps the designer's online rules warning as a callback with no arguments.
 */
package com.cynonex.modbusclient.ui

internal class WarnOnlineRulesAction(
    private val fragment: DesignerFragment
) : () -> Unit {
    override fun invoke() {
        fragment.warnOnlineRules()
    }
}
