package com.cynonex.modbusclient

/**
 * Whether an operator-supplied [EmulatorVariable] is allowed to be stored, and
 * the reason it is not if it is not.
 */
sealed interface VariableValidation {
    /**
     * Valid carries the variable to store; Invalid names the rejected field and why.
     */
    data class Valid(val variable: EmulatorVariable) : VariableValidation
    data class Invalid(val field: Field, val message: String) : VariableValidation

    /** Which input a rejection points at. */
    enum class Field {
        NAME, UNIT_ID, ADDRESS, BIT_INDEX, TEXT_LENGTH, VALUE, MIN, MAX, PERIOD,
    }
}
