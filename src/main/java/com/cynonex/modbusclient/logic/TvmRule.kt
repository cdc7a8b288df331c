package com.cynonex.modbusclient.logic

/**
 * A rule: a run of [instructionCount] instructions starting at [firstInstruction], with its
 * stack depth and cost.
 */
data class TvmRule(
  val ruleId: Int,
  val firstInstruction: Int,
  val instructionCount: Int,
  val maxStack: Int = 0,
  val cost: Int = 0,
  val enabled: Boolean = true,
) {
  /**
   * Inclusive: first 10 and count 3 give 12; a count of zero gives firstInstruction - 1.
   */
  val lastInstruction: Int get() = firstInstruction + instructionCount - 1
}
