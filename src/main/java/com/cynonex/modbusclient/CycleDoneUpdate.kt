/*
 * Records a finished cycle: connected, no error, and cycleMs taken from the engine's monotonic
 * clock since cycleStart.
 */
package com.cynonex.modbusclient

internal class CycleDoneUpdate(
    private val engine: PollingEngine,
    private val cycleStart: Long,
) : (ServerState) -> ServerState {
    override fun invoke(state: ServerState) = state.copy(
        connected = true,
        isError = false,
        cycleMs = engine.monotonic() - cycleStart,
    )
}
