/*
 * Marks a server disconnected and in error, showing the given message.
 */
package com.cynonex.modbusclient

internal class ConnectionErrorUpdate(private val message: String) : (ServerState) -> ServerState {
    override fun invoke(state: ServerState) =
        state.copy(connected = false, isError = true, statusMessage = message)
}
