package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.NetworkServer

/** The current list of Modbus servers. */
private class ServerListProvider(private val fragment: DesignerFragment) : () -> MutableList<NetworkServer?>? {
    override fun invoke(): MutableList<NetworkServer?>? {
        // Fetched on each call, so callers get the current list, possibly null.
        return fragment.viewModel.getServers()
    }
}
