package com.cynonex.modbusclient

/** Whether every read in [reads] has landed after the given time, according to
 *  the engine's read timing snapshot. A read that never landed counts as not
 *  ready; with no reads the check passes. */
class ReadsReadyCheck(
    private val reads: List<WidgetConfig>,
    private val state: EngineState,
) : (Long) -> Boolean {
    /**
     * Strictly after: a read stamped exactly at startTime is not ready; missing reads fall back to
     * Long.MIN_VALUE.
     */
    override fun invoke(startTime: Long): Boolean =
        reads.all { (state.widgets[it.id]?.lastReadAtMs ?: Long.MIN_VALUE) > startTime }
}
