/*
 * Function object that forwards a message string to the fragment's toast.
 */
package com.cynonex.modbusclient.ui

internal class ToastReference(private val receiver: DesignerFragment) : Function1<String, Unit> {
    override fun invoke(message: String) {
        receiver.toast(message)
    }
}
