package com.cynonex.modbusclient

/**
 * The shape of the value a graph input watches, which decides the conditions that can be made of it.
 */
enum class InputShape {
    /**
     * UNKNOWN passes none of the checks below: no inversion, comparison or tag operand.
     */
    UNKNOWN,

    BIT,

    NUMBER,

    RESULT,

    VALUE;

    /** Whether a condition on it can be inverted. */
    val invertible: Boolean get() = this == BIT || this == RESULT

    /** Whether its value can be compared. */
    val compared: Boolean get() = this == NUMBER || this == VALUE

    /** Whether a condition on it can take another tag as its operand. */
    val takesTagOperand: Boolean get() = this == NUMBER
}
