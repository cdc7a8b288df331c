/*
 * Holds the app-wide preferences as an immutable value whose defaults come from the companion
 * constants, while the MIN/MAX pairs give the inclusive ranges that GlobalSettingsValidator checks
 * typed input against.
 */
package com.cynonex.modbusclient

/**
 * The global preference settings.
 */
data class GlobalSettings(
    val orientation: ScreenOrientation = ScreenOrientation.FOLLOW_PHONE,
    val fullScreen: Boolean = false,
    val showGrid: Boolean = true,
    val snapToGrid: Boolean = false,
    val gridSizeDp: Int = DEFAULT_GRID_DP,
    val groupReads: Boolean = false,
    val shareIdenticalReads: Boolean = true,
    val maxRegisterGap: Int = DEFAULT_MAX_GAP,
    val requestDelayMs: Long = 0,
    val responseTimeoutMs: Int = DEFAULT_TIMEOUT_MS,
) {
    companion object {
        const val MIN_GRID_DP = 4
        const val MAX_GRID_DP = 100
        const val DEFAULT_GRID_DP = 16

        /**
         * Zero is inside the allowed range, so 0..120 registers all pass validation.
         */
        const val MIN_MAX_GAP = 0
        const val MAX_MAX_GAP = 120
        const val DEFAULT_MAX_GAP = 8

        /**
         * There is no default delay constant because requestDelayMs defaults to 0 directly, which
         * equals MIN_DELAY_MS.
         */
        const val MIN_DELAY_MS = 0L
        const val MAX_DELAY_MS = 5_000L

        const val MIN_TIMEOUT_MS = 100
        const val MAX_TIMEOUT_MS = 10_000
        const val DEFAULT_TIMEOUT_MS = 1_000
    }
}
