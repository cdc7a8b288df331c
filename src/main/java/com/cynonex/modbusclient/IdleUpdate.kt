package com.cynonex.modbusclient

internal object IdleUpdate : (ServerState) -> ServerState {
    /**
     * Only connected changes; statusMessage and isError keep their previous values.
     */
    override fun invoke(state: ServerState) = state.copy(connected = false)
}
