/*
 * Records a failed write with the given reason, counting one error and flagging the write failed.
 */
package com.cynonex.modbusclient

internal class WriteMessageUpdate(private val message: String) : (WidgetState) -> WidgetState {
    override fun invoke(state: WidgetState) = state.copy(
        errorCount = state.errorCount + 1,
        writeMessage = message,
        writeFailed = true,
    )
}
