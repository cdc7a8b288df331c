package com.cynonex.modbusclient.logic

/**
 * Math policy, stored by [key]: [HOLD] or [FALLBACK].
 */
enum class MathPolicy(val key: String) {
  /**
   * HOLD is also what a null or unknown key gives.
   */
  HOLD("hold"),
  FALLBACK("fallback");

  companion object {
    /** The policy with the given key, or [HOLD] when none matches. */
    fun fromKeyOrDefault(key: String?): MathPolicy =
      entries.firstOrNull { it.key == key } ?: HOLD
  }
}
