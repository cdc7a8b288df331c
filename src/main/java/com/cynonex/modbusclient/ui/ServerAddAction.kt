/*
 * Adds the server through the view model and routes the result into the fragment's edited.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.NetworkServer

/** Adds a new server. */
internal class ServerAddAction(private val fragment: DesignerFragment) : (NetworkServer) -> Unit {
    override fun invoke(entry: NetworkServer) {
        fragment.edited(fragment.viewModel.addServer(entry))
    }
}
