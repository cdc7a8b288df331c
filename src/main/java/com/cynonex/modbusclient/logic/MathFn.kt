package com.cynonex.modbusclient.logic

/**
 * Codes of the one-operand math functions, 1-based.
 */
object MathFn {
  /**
   * Codes start at 1, so a name sits at index code - 1: SQRT = 3 reads NAMES[2].
   */
  const val NEG = 1
  const val ABS = 2
  const val SQRT = 3
  const val FLOOR = 4
  const val CEIL = 5
  const val ROUND = 6
  const val TRUNC = 7
  const val SIGN = 8
  const val SIN = 9
  const val COS = 10
  const val TAN = 11
  const val ASIN = 12
  const val ACOS = 13
  const val ATAN = 14
  const val LN = 15
  const val LOG10 = 16
  const val EXP = 17

  /**
   * A new code goes after EXP; it must move LAST and append its name.
   */
  const val LAST = EXP

  private val NAMES = listOf(
    "NEG", "ABS", "SQRT", "FLOOR", "CEIL", "ROUND", "TRUNC", "SIGN",
    "SIN", "COS", "TAN", "ASIN", "ACOS", "ATAN", "LN", "LOG10", "EXP",
  )

  /** Name by code (1-based); unknown codes read "fn <code>". */
  fun name(fn: Int): String = NAMES.getOrNull(fn - 1) ?: "fn $fn"
}
