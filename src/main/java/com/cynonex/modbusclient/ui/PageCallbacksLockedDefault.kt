package com.cynonex.modbusclient.ui

/**
 * Returns false on every call, the opposite constant of PageCallbacksCanAddRulePageDefault.
 */
internal object PageCallbacksLockedDefault : () -> Boolean {
    override fun invoke() = false
}
