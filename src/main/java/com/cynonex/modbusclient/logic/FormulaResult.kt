package com.cynonex.modbusclient.logic

/** Outcome of formula evaluation: a value or a math error. */
sealed interface FormulaResult {
    /**
     * Results are single-precision Float values.
     */
    data class Value(val value: Float) : FormulaResult
    /** A math error with its reason. */
    data class MathError(val reason: String) : FormulaResult
}
