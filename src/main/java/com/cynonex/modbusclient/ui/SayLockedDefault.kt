/*
 * A do-nothing default for the callback that reports a locked design.
 */
package com.cynonex.modbusclient.ui

internal object SayLockedDefault : () -> Unit { override fun invoke() {} }
