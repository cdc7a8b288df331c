package com.cynonex.modbusclient.logic

/**
 * What a block's output does. It only writes when a tag is set.
 */
data class LogicOutput(
    val tagId: String = "",
    val invert: Boolean = false,
    /** When the output is lit. */
    val whenTrue: LogicValue = LogicValue(constant = 1.0),
    /** When it is not lit. */
    val whenFalse: LogicValue = LogicValue(constant = 0.0),
    val refreshSeconds: Int = 0,
) {
    /**
     * With an empty tag, whenTrue and whenFalse are never written.
     */
    val writes: Boolean get() = tagId.isNotEmpty()

    companion object {
        // 3600 seconds is one hour.
        const val MAX_REFRESH_SECONDS = 3600
    }
}
