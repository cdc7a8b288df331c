/*
 * Starts the fragment's launcher to ask the user for permission to send SMS.
 */
package com.cynonex.modbusclient.ui

internal class SmsPermissionRequest(
    private val fragment: DesignerFragment
) : () -> Unit {
    override fun invoke() {
        fragment.smsPermission.launch("android.permission.SEND_SMS")
    }
}
