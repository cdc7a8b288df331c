/*
 * Wraps the designer's locked notice as a callback with no arguments.
 */
package com.cynonex.modbusclient.ui

internal class SayLockedAction(
    private val fragment: DesignerFragment
) : () -> Unit {
    override fun invoke() {
        fragment.sayLocked()
    }
}
