/*
 * Holds a formula parse outcome: either the parsed expression with its metadata, or an error
 * position and message.
 */
package com.cynonex.modbusclient.logic

/** Result of parsing a formula. */
sealed interface FormulaParse {
    data class Ok(
        val expr: Expr,
        val letters: Set<Int>,
        val pretty: String,
        val stackDepth: Int,
    ) : FormulaParse

    data class Error(val position: Int, val message: String) : FormulaParse
}
