/*
 * Supplier that reports whether the view model is running, read again on each call.
 */
package com.cynonex.modbusclient.ui


class RunningProvider(
    private val fragment: DesignerFragment,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return fragment.viewModel.isRunning
    }
}
