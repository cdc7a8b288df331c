/*
 * Works as a no-argument refresh function for the server manager. Each call forwards the captured
 * servers source, binding, context, callbacks and scope to ManagerSheets.showServersRefresh, which
 * redraws the rows.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.databinding.SheetListBinding
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.ui.ManagerSheets.ServerCallbacks
import kotlinx.coroutines.CoroutineScope

/** Rebuilds the server-manager rows. */
internal class ShowServersRefreshAction(
    private val servers: () -> List<NetworkServer>,
    private val binding: SheetListBinding,
    private val context: Context,
    private val callbacks: ServerCallbacks,
    private val scope: CoroutineScope,
) : () -> Unit {

    override fun invoke() {
        ManagerSheets.showServersRefresh(servers, binding, context, callbacks, scope)
    }
}
