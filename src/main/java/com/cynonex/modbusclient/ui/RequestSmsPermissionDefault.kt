/*
 * A do-nothing default for the SMS permission request callback.
 */
package com.cynonex.modbusclient.ui

internal object RequestSmsPermissionDefault : () -> Unit { override fun invoke() {} }
