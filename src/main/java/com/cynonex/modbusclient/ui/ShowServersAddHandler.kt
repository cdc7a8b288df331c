/*
 * Receives a server created from the edit sheet, passes it to the add callback, and then
 * re-renders the server list through ManagerSheets.showServersRefresh with the same servers
 * source, binding, context, callbacks and scope.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.databinding.SheetListBinding
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.ui.ManagerSheets.ServerCallbacks
import kotlinx.coroutines.CoroutineScope

/** Edit sheet → saves the added server and re-renders the list. */
internal class ShowServersAddHandler(
    private val callbacks: ServerCallbacks,
    private val servers: () -> List<NetworkServer>,
    private val binding: SheetListBinding,
    private val context: Context,
    private val scope: CoroutineScope,
) : (NetworkServer) -> Unit {

    override fun invoke(created: NetworkServer) {
        callbacks.onAdd(created)
        // The refresh runs after onAdd returns, so the rebuilt rows read the list only after the
        // callback has handled the new server.
        ManagerSheets.showServersRefresh(servers, binding, context, callbacks, scope)
    }
}
