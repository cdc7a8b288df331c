/*
 * Records an unexpected write failure: counts one error and shows the engine's plain-words
 * description as the write message.
 */
package com.cynonex.modbusclient

internal class WriteErrorUpdate(private val engine: PollingEngine, private val e: Exception) :
    (WidgetState) -> WidgetState {
    override fun invoke(state: WidgetState): WidgetState {
        val message = engine.describe(e)
        return state.copy(errorCount = state.errorCount + 1, writeMessage = message, writeFailed = true)
    }
}
