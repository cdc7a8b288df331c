package com.cynonex.modbusclient

internal class WidgetFaultUpdate(private val message: String) : (WidgetState) -> WidgetState {
    /**
     * Sets warning rather than lastError, leaves write status untouched and counts one error.
     */
    override fun invoke(state: WidgetState) = state.copy(
        errorCount = state.errorCount + 1,
        warning = message,
    )
}
