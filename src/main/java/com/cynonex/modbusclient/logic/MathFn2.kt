package com.cynonex.modbusclient.logic

/**
 * Codes of the two-operand math functions, 1-based like [MathFn].
 */
object MathFn2 {
  /**
   * POW = 2 reads NAMES[1]; codes above LAST have no name.
   */
  const val MOD = 1
  const val POW = 2
  const val MIN = 3
  const val MAX = 4

  const val LAST = MAX

  private val NAMES = listOf("MOD", "POW", "MIN", "MAX")

  /** Name by code (1-based); unknown codes read "fn <code>". */
  fun name(fn: Int): String = NAMES.getOrNull(fn - 1) ?: "fn $fn"
}
