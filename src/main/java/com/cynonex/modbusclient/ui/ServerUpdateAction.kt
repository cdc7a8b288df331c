/*
 * Applies the edited server through the view model, routing the outcome to the fragment's edited
 * handler.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.NetworkServer

/** Saves an edited server. */
internal class ServerUpdateAction(private val fragment: DesignerFragment) : (NetworkServer) -> Unit {
    override fun invoke(entry: NetworkServer) {
        fragment.edited(fragment.viewModel.updateServer(entry))
    }
}
