/*
 * Turns the settings form's values into GlobalSettings by trimming, parsing and range-checking the
 * four free-text numbers against the GlobalSettings bounds, one after another. The first failure
 * returns Invalid with its field and message. Only when all four pass is Valid built from a copy
 * of the base settings, so a partly valid form never produces settings.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.SettingsValidation.Field

/**
 * Validates the settings fields that take free-text input.
 *
 * Returns, for valid input, a copy of [GlobalSettings] with each number parsed; otherwise the first field that is
 * out of range or not a number, with a message.
 */
object GlobalSettingsValidator {

    /**
     * Fields are checked in the order grid size, gap, delay, timeout, and only the first failure
     * is reported; for example, grid "abc" together with timeout "50" yields GRID_SIZE alone.
     */
    fun validate(
        base: GlobalSettings,
        orientation: ScreenOrientation,
        fullScreen: Boolean,
        showGrid: Boolean,
        snapToGrid: Boolean,
        gridSize: String,
        groupReads: Boolean,
        shareIdenticalReads: Boolean,
        maxGap: String,
        delay: String,
        timeout: String,
    ): SettingsValidation {
        // Trimming lets " 16 " parse as 16. A blank string, or a number too large for Int, parses
        // to null and gets the not-a-number message instead of the range message.
        val gridSizeValue = gridSize.trim().toIntOrNull()
            ?: return invalid(Field.GRID_SIZE, "Grid size must be a number")
        if (gridSizeValue !in GlobalSettings.MIN_GRID_DP..GlobalSettings.MAX_GRID_DP) {
            return invalid(Field.GRID_SIZE, "Grid must be between ${GlobalSettings.MIN_GRID_DP} and ${GlobalSettings.MAX_GRID_DP} dp")
        }
        val maxGapValue = maxGap.trim().toIntOrNull()
            ?: return invalid(Field.MAX_GAP, "Gap must be a number")
        if (maxGapValue !in GlobalSettings.MIN_MAX_GAP..GlobalSettings.MAX_MAX_GAP) {
            return invalid(Field.MAX_GAP, "Gap must be between ${GlobalSettings.MIN_MAX_GAP} and ${GlobalSettings.MAX_MAX_GAP} registers")
        }
        // Delay is parsed as Long to match requestDelayMs, and the range end is inclusive, so
        // "5000" passes and "5001" fails.
        val delayValue = delay.trim().toLongOrNull()
            ?: return invalid(Field.DELAY, "Delay must be a number")
        if (delayValue !in GlobalSettings.MIN_DELAY_MS..GlobalSettings.MAX_DELAY_MS) {
            return invalid(Field.DELAY, "Delay must be between ${GlobalSettings.MIN_DELAY_MS} and ${GlobalSettings.MAX_DELAY_MS} ms")
        }
        val timeoutValue = timeout.trim().toIntOrNull()
            ?: return invalid(Field.TIMEOUT, "Timeout must be a number")
        if (timeoutValue !in GlobalSettings.MIN_TIMEOUT_MS..GlobalSettings.MAX_TIMEOUT_MS) {
            return invalid(Field.TIMEOUT, "Timeout must be between ${GlobalSettings.MIN_TIMEOUT_MS} and ${GlobalSettings.MAX_TIMEOUT_MS} ms")
        }
        // Every GlobalSettings property is replaced here, and the orientation and boolean choices
        // pass through without checks.
        return SettingsValidation.Valid(
            base.copy(
                orientation = orientation,
                fullScreen = fullScreen,
                showGrid = showGrid,
                snapToGrid = snapToGrid,
                gridSizeDp = gridSizeValue,
                groupReads = groupReads,
                shareIdenticalReads = shareIdenticalReads,
                maxRegisterGap = maxGapValue,
                requestDelayMs = delayValue,
                responseTimeoutMs = timeoutValue,
            ),
        )
    }

    /**
     * Shorthand that keeps each early return on one line.
     */
    private fun invalid(field: Field, message: String) = SettingsValidation.Invalid(field, message)
}
