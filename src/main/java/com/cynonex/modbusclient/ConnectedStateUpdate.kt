/*
 * Marks a server connected, clears any error and shows where it connected.
 */
package com.cynonex.modbusclient

internal class ConnectedStateUpdate(private val where: String) : (ServerState) -> ServerState {
    override fun invoke(state: ServerState) =
        state.copy(connected = true, statusMessage = "Connected to $where", isError = false)
}
