package com.cynonex.modbusclient.logic

/** A parsed formula expression tree. */
sealed interface Expr {
    /**
     * Keeps both the parsed value and its source text.
     */
    data class Num(val value: Float, val text: String) : Expr
    data object Pi : Expr
    /** An input reference, resolved to its input index. */
    data class Var(val index: Int) : Expr
    data class Unary(val op: Char, val arg: Expr) : Expr
    data class Binary(val op: Char, val left: Expr, val right: Expr) : Expr
    /**
     * Arguments in call order; their count is checked against the function's limits during
     * codegen.
     */
    data class Call(val fn: FormulaFunction, val args: List<Expr>) : Expr
}
