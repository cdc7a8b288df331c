package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.WidgetState

/**
 * Pure, time-injected quality tick: no clock calls of its own — [nowMs] is always passed in,
 * in the same epoch as `WidgetState.lastReadAtMs`.
 */
object LogicSamples {

    /** Stale once a good sample is older than [STALE_PERIODS] ticks of the widget's own poll interval. */
    const val STALE_PERIODS = 3

    /** Floor for the stale window. */
    const val STALE_FLOOR_MS = 3_000L

    /** The stale deadline for a poll interval. */
    fun staleAfterMs(pollIntervalMs: Long): Long = maxOf(STALE_PERIODS * pollIntervalMs, STALE_FLOOR_MS)

    /**
     * Derives a tag's current value+quality from the existing per-widget state.
     *
     * @param pollIntervalMs the widget's own poll interval.
     * @param nowMs injected current time, same epoch/unit as `WidgetState.lastReadAtMs`.
     */
    fun sample(
        tag: LogicTag,
        state: WidgetState?,
        gatewayConnected: Boolean?,
        pollIntervalMs: Long,
        nowMs: Long,
    ): TvmSample {
        // Checks run in priority order, so a disabled tag reports DISABLED even when it has data
        // or errors.
        if (!tag.enabled) return TvmSample(null, TvmQuality.DISABLED)
        val raw = state?.rawRegisters
        // With no successful read there is no value to report, so a pending error still yields
        // UNINITIALIZED.
        if (state == null || state.successCount == 0L || raw == null) {
            return TvmSample(null, TvmQuality.UNINITIALIZED)
        }
        val v = LogicRegisters.decode(tag.dataType, raw) ?: return TvmSample(null, TvmQuality.BAD_DATA)
        // A known-down gateway (`false`) demotes the sample; `null` means the gateway state is not considered.
        if (state.error != null || gatewayConnected == false) {
            // The last decoded value is kept next to the error quality.
            return TvmSample(v, TvmQuality.COMM_ERROR)
        }
        val last = state.lastReadAtMs
        // A null read time never goes stale. With a 500 ms poll, 3×500=1500 is raised to the 3000
        // floor; with a 2000 ms poll the window is 6000.
        if (last != null && nowMs - last > staleAfterMs(pollIntervalMs)) {
            return TvmSample(v, TvmQuality.STALE)
        }
        return TvmSample(v, TvmQuality.GOOD)
    }
}
