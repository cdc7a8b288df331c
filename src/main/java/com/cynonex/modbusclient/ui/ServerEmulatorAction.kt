package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.NetworkServer

/** Shows the emulator for this server, passing [done] along. */
internal class ServerEmulatorAction(private val fragment: DesignerFragment) : (NetworkServer, () -> Unit) -> Unit {
    override fun invoke(entry: NetworkServer, done: () -> Unit) {
        // done is forwarded untouched and is never called from this class.
        fragment.showEmulator(entry, done)
    }
}
