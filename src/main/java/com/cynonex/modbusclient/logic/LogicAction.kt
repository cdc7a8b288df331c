/*
 * Holds the settings of one logic action as an immutable value, defaulting to writing constant
 * 1.0, with shared constants that bound phone count, text length and the SMS gap.
 */
package com.cynonex.modbusclient.logic

data class LogicAction(
    val kind: ActionKind = ActionKind.WRITE,
    val tagId: String = "",
    val value: LogicValue = LogicValue(constant = 1.0),
    val up: Boolean = true,
    val step: LogicValue = LogicValue(constant = 1.0),
    val limit: LogicValue = LogicValue(constant = 100.0),
    val phoneIds: List<String> = emptyList(),
    val messageId: String = "",
    val minGapMinutes: Int = DEFAULT_SMS_GAP_MINUTES,
    val pageId: String = "",
    val text: String = ""
) {
    companion object {
        const val PREVIOUS_PAGE = "@previous"
        const val MAX_PER_BRANCH = 8
        const val MAX_PHONES = 2
        const val MAX_TEXT = 200
        const val MIN_SMS_GAP_MINUTES = 1
        /**
         * 24 * 60 = 1440, so the largest gap is one day in minutes.
         */
        const val MAX_SMS_GAP_MINUTES = 24 * 60
        /**
         * 10 lies inside the 1 to 1440 range above.
         */
        const val DEFAULT_SMS_GAP_MINUTES = 10
    }
}
