/*
 * Holds a timer's type and two time values, each defaulting to LogicValue(false, 1.0).
 */
package com.cynonex.modbusclient.logic

data class TimerSpec(
    val type: TimerType = TimerType.ON_DELAY,
    val time1: LogicValue = LogicValue(false, 1.0),
    val time2: LogicValue = LogicValue(false, 1.0)
) {
    companion object {
        const val MAX_SECONDS = 2147483.0
    }
}
