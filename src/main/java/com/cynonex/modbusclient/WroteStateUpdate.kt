/*
 * Marks a sent write as succeeded, showing the pending write's display text after "Wrote".
 */
package com.cynonex.modbusclient

internal class WroteStateUpdate(private val pending: PendingWrite) : (WidgetState) -> WidgetState {
    override fun invoke(state: WidgetState) = state.copy(
        writeMessage = "Wrote ${pending.displayText}",
        writeFailed = false,
    )
}
