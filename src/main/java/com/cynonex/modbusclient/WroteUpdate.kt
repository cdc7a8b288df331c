/*
 * Marks a write succeeded, showing the given text after "Wrote".
 */
package com.cynonex.modbusclient

internal class WroteUpdate(private val displayText: String) : (WidgetState) -> WidgetState {
    override fun invoke(state: WidgetState) =
        state.copy(writeMessage = "Wrote $displayText", writeFailed = false)
}
