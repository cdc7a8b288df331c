package com.cynonex.modbusclient.logic

/**
 * A counter block's configuration.
 *
 * * [preset] — the counter's preset value.
 */
data class CounterSpec(
    val preset: LogicValue = LogicValue(constant = 10.0),
) {
    /**
     * Ceiling for a preset; the default preset of 10 lies well below it.
     */
    companion object {
        /** Upper limit of a counter preset. */
        const val MAX_PRESET = 1_000_000_000.0
    }
}
