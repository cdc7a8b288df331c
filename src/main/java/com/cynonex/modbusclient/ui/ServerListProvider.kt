package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.NetworkServer

/** The current list of Modbus servers. */
internal class ServerListProvider(private val fragment: DesignerFragment) : () -> List<NetworkServer> {
    override fun invoke(): List<NetworkServer> {
        // Fetched on each call, so callers get the current list.
        return fragment.viewModel.servers
    }
}
