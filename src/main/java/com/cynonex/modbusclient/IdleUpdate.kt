package com.cynonex.modbusclient

internal object IdleUpdate : (ServerState) -> ServerState {
    /**
     * Only connected changes; lastError and sessionRefused keep their previous values.
     */
    override fun invoke(state: ServerState) = state.copy(connected = false)
}
