/*
 * Default can-add check that always allows adding a rule page.
 */
package com.cynonex.modbusclient.ui

internal object PageCallbacksCanAddRulePageDefault : () -> Boolean {
    override fun invoke() = true
}
