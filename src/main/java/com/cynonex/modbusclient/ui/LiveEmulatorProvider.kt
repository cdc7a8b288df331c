/*
 * Supplier that asks the view model for its live emulator server on each call; the result may be
 * null.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.NetworkServer


class LiveEmulatorProvider(
    private val fragment: DesignerFragment,
) : Function0<NetworkServer?> {
    override fun invoke(): NetworkServer? {
        return fragment.viewModel.liveEmulator()
    }
}
