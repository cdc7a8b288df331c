package com.cynonex.modbusclient

internal class ReadResultUpdate(
    private val widget: WidgetConfig,
    private val registers: IntArray,
    private val bit: Boolean?,
    private val rtt: Long,
    private val engine: PollingEngine,
) : (WidgetState) -> WidgetState {
    /**
     * A successful read clears the error and counts one success. The timestamp is monotonic, not
     * wall-clock time.
     */
    override fun invoke(state: WidgetState) = state.copy(
        value = RegisterCodec.format(widget.dataType, RegisterCodec.Format.of(widget), registers),
        rawRegisters = registers.toList(),
        bit = bit,
        successCount = state.successCount + 1,
        lastRttMs = rtt,
        error = null,
        lastReadAtMs = engine.monotonic(),
    )
}
