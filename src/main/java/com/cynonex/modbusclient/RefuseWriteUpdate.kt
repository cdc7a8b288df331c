/*
 * Shows the refusal reason as the widget's write message, flagged failed.
 */
package com.cynonex.modbusclient

internal class RefuseWriteUpdate(private val message: String) : (WidgetState) -> WidgetState {
    override fun invoke(state: WidgetState) = state.copy(
        writeMessage = message,
        writeFailed = true,
    )
}
