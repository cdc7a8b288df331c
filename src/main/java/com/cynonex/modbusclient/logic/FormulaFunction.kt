/*
 * Defines the fixed catalog of functions a formula may call, each with a label, an allowed
 * argument range, a math id and an optional alias. byName resolves a name to an entry, and arity
 * turns the argument range into a readable phrase.
 */
package com.cynonex.modbusclient.logic

/** The fixed built-in function catalog; formulas may use only these. */
enum class FormulaFunction(
    val label: String,
    val minArgs: Int,
    val maxArgs: Int,
    /** Math function id; 0 when the function has none. */
    val mathFn: Int = 0,
    /** Accepted alternative name. */
    val alias: String? = null,
) {
    ABS("abs", 1, 1, 2),
    SQRT("sqrt", 1, 1, 3),
    EXP("exp", 1, 1, 17),
    ROUND("round", 1, 1, 6),
    FLOOR("floor", 1, 1, 4),
    CEIL("ceil", 1, 1, 5),
    TRUNC("trunc", 1, 1, 7),
    SIGN("sign", 1, 1, 8, alias = "sgn"),
    SIN("sin", 1, 1, 9),
    COS("cos", 1, 1, 10),
    TAN("tan", 1, 1, 11),
    ASIN("asin", 1, 1, 12),
    ACOS("acos", 1, 1, 13),
    ATAN("atan", 1, 1, 14),
    LN("ln", 1, 1, 15),
    /**
     * From here on, every entry keeps the default mathFn of 0.
     */
    LOG("log", 1, 2),
    POW("pow", 2, 2),
    MIN("min", 2, 8),
    MAX("max", 2, 8),
    AVG("avg", 2, 8),
    CLAMP("clamp", 3, 3),
    ;

    /** Arity phrase ("2 values", "1 or 2 values"). */
    val arity: String
        get() = when {
            maxArgs == minArgs ->
                if (minArgs == 1) "1 value" else "$minArgs values"
            // LOG (1 to 2) gives "1 or 2 values", while MIN (2 to 8) falls through to "2 to 8
            // values".
            maxArgs == minArgs + 1 -> "$minArgs or $maxArgs values"
            else -> "$minArgs to $maxArgs values"
        }

    companion object {
        fun byName(name: String): FormulaFunction? {
            val key = name.lowercase()
            // Only the input is lowercased, so "SGN" matches SIGN through its alias, and unknown
            // names give null.
            return entries.firstOrNull { it.label == key || it.alias == key }
        }
    }
}
