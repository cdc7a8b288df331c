/*
 * Marks a widget's write as queued and clears any earlier write failure.
 */
package com.cynonex.modbusclient

internal object QueuedUpdate : (WidgetState) -> WidgetState {
    override fun invoke(state: WidgetState) = state.copy(writeMessage = "Queued…", writeFailed = false)
}
