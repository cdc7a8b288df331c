/*
 * Takes an edited NetworkServer, stores it through the view model and hands the result to edited.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.NetworkServer


class EmulatorSaver(
    private val fragment: DesignerFragment,
    private val onDone: () -> Unit,
) : Function1<NetworkServer, Unit> {
    override fun invoke(saved: NetworkServer) {
        fragment.edited(fragment.viewModel.updateEmulator(saved))
        // onDone runs no matter what edited returns.
        onDone()
    }
}
