/*
 * Result of checking a configuration, where Invalid names the failing Field and carries a message.
 */
package com.cynonex.modbusclient

sealed interface ConfigValidation {

    /**
     * Identifies which input a validation message belongs to.
     */
    enum class Field {
        TAG, NAME, UNIT_ID, DATA_TYPE, REGISTER_ADDRESS, BIT_INDEX,
        TEXT_LENGTH, DECIMALS, DIGITS, SCALE, OFFSET,
        WRITE_FUNCTION, ON_TEXT, OFF_TEXT, TEXT,
        TARGET_PAGE,
        POS_X, POS_Y, WIDTH, HEIGHT, BORDER_WIDTH, FONT_SIZE,
        SCALE_MIN, SCALE_MAX, NORMAL_LOW, NORMAL_HIGH, DIVISIONS, TREND_PERIOD,
        SERIES, ITEMS
    }

    data class Invalid(val field: Field, val message: String) : ConfigValidation
}
