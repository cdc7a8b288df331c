package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.NetworkServer

/** Deletes a server by its id and returns the view model's result. */
internal class ServerDeleteAction(private val fragment: DesignerFragment) : (NetworkServer) -> String? {
    override fun invoke(entry: NetworkServer): String? {
        // Only the id is passed, and the result is returned, not sent to edited().
        return fragment.viewModel.deleteServer(entry.id)
    }
}
