package com.cynonex.modbusclient

internal class WidgetFaultUpdate(private val message: String) : (WidgetState) -> WidgetState {
    /**
     * Sets error rather than writeMessage, leaves write status untouched and counts one error.
     */
    override fun invoke(state: WidgetState) = state.copy(
        errorCount = state.errorCount + 1,
        error = message,
    )
}
