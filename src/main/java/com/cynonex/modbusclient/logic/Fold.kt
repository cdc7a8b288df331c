package com.cynonex.modbusclient.logic

/** A folded form of a bit formula. */
sealed interface Fold {
    /** The whole formula is this constant. */
    data class Constant(val value: Boolean) : Fold

    /** A two-compare range; [between] selects the interior or its complement. */
    data class Range(val low: Compare, val high: Compare, val between: Boolean) : Fold

    /** The [operand] compared with [op], optionally widened to the [widen] type. */
    data class Compare(val op: CompareOp, val operand: TvmValue, val widen: Int?) : Fold
}
