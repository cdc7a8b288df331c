package com.cynonex.modbusclient.logic

/**
 * Where in the section an issue lives, so the UI can show the message next
 * to the matching control.
 */
enum class IssuePart {
    /**
     * Separate true/false and then/else parts let a message sit beside one branch's control.
     */
    RULE,
    BLOCK,
    INPUT,
    OUTPUT,
    OUTPUT_TRUE,
    OUTPUT_FALSE,
    THEN_ACTION,
    ELSE_ACTION,
    FORMULA,
    MATH_OUTPUT,
    CONDITION,
    TIME1,
    TIME2,
    PRESET,
    HIGH,
    LOW,
    VALUE_OUTPUT,
    MODE,
}
