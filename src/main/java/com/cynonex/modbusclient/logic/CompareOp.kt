package com.cynonex.modbusclient.logic

/**
 * Comparison operators a condition block can apply. [key] identifies the
 * operator; [symbol] is its display text.
 */
enum class CompareOp(val key: String, val symbol: String) {
    EQ("eq", "="),
    NE("ne", "\u2260"),
    GT("gt", ">"),
    GE("ge", "\u2265"),
    LT("lt", "<"),
    LE("le", "\u2264"),
    /** Inclusive range: true while the value is inside the two set points. */
    BETWEEN("between", "between"),
    /** Outside a range: true while the value lies OUTSIDE the two set points. */
    OUTSIDE("outside", "outside");

    /** Range operators compare against a pair of set points rather than one. */
    val isRange: Boolean get() = this == BETWEEN || this == OUTSIDE

    /**
     * This operator with its variable moved to the other side of a constant.
     * `8 < x` is `x > 8`; `8 >= x` is `x <= 8`. Equality is symmetric, so it
     * (and the range operators) stay as they are — only the directional
     * comparators need flipping.
     */
    val mirrored: CompareOp get() = when (this) {
        GT -> LT
        GE -> LE
        LT -> GT
        LE -> GE
        EQ, NE, BETWEEN, OUTSIDE -> this
    }

    /**
     * Evaluates this operator. [b] is the single set point, or the range's
     * lower bound; [high] is the range's upper bound and is ignored for the
     * single-point operators.
     */
    fun holds(a: Double, b: Double, high: Double = b): Boolean = when (this) {
        GT -> a > b
        GE -> a >= b
        LT -> a < b
        LE -> a <= b
        // Exact double comparison, so 0.1 + 0.2 does not equal 0.3. A NaN value makes every
        // operator false except NE.
        EQ -> a == b
        NE -> a != b
        // Both bounds count: with 5 and 10, values 5 and 10 hold. If the lower bound exceeds the
        // upper, BETWEEN never holds and OUTSIDE always does.
        BETWEEN -> a >= b && a <= high
        OUTSIDE -> a < b || a > high
    }

    companion object {
        /**
         * A null or unknown key yields NE rather than failing.
         */
        fun fromKeyOrDefault(key: String?): CompareOp = entries.firstOrNull { it.key == key } ?: NE

        /** Resolve a typed symbol; unknown/blank values fall back to the default op. */
        fun fromSymbol(symbol: String): CompareOp = entries.firstOrNull { it.symbol == symbol } ?: NE
    }
}
