package com.cynonex.modbusclient.logic

/** A latched comparison between a high and a low threshold. */
data class HysteresisSpec(
    val direction: HysteresisDirection = HysteresisDirection.ABOVE,
    val high: LogicValue = LogicValue(constant = 30.0),
    val low: LogicValue = LogicValue(constant = 20.0),
)
