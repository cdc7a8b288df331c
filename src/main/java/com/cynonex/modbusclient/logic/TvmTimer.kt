package com.cynonex.modbusclient.logic

/**
 * The `Timer` block: the types and the operand count. Indices are 1-based.
 */
object TvmTimer {
  const val ON_DELAY = 1
  const val OFF_DELAY = 2
  const val ON_OFF_DELAY = 3
  const val ON_PULSE = 4
  const val ON_PULSE_INDEPENDENT = 5
  const val OFF_PULSE = 6
  const val ON_PULSE_MIN = 7
  const val ON_OFF_PULSE = 8
  const val PULSE1 = 9
  const val PULSE2 = 10
  const val TIME_COUNTER = 11
  /**
   * isType and isEdge rely on contiguous codes from 1, so a type added after TIME_COUNTER must
   * move LAST.
   */
  const val LAST = TIME_COUNTER

  /** `TIME_COUNTER` is the only type that takes a reset. */
  fun takesReset(type: Int): Boolean = type == TIME_COUNTER

  /** Whether [type] is one of the eleven timer types. */
  fun isType(type: Int): Boolean = type in 1..LAST

  /**
   * The preset pins, which differ by type. `ON_OFF_DELAY`, `ON_OFF_PULSE`, `PULSE1` and
   * `PULSE2` take two; the rest take one.
   */
  fun presets(type: Int): Int = if (type == ON_OFF_DELAY || type == ON_OFF_PULSE || type == PULSE1 || type == PULSE2) 2 else 1

  /** The operand count: an optional reset, the enable, and the presets. */
  fun operands(type: Int): Int = (if (takesReset(type)) 1 else 0) + 1 + presets(type)

  /**
   * Unknown codes, including 0 and negatives, yield "type N" rather than throwing.
   */
  fun name(type: Int): String = NAMES.getOrNull(type - 1) ?: "type $type"

  /** Whether [type] is one of the edge types, `ON_PULSE` through `ON_OFF_PULSE`. */
  fun isEdge(type: Int): Boolean = type in ON_PULSE..ON_OFF_PULSE

  /**
   * Indexed by type - 1, so the order must follow the constants above.
   */
  private val NAMES = listOf(
    "ON_DELAY", "OFF_DELAY", "ON_OFF_DELAY", "ON_PULSE", "ON_PULSE_INDEPENDENT",
    "OFF_PULSE", "ON_PULSE_MIN", "ON_OFF_PULSE", "PULSE1", "PULSE2", "TIME_COUNTER",
  )
}
