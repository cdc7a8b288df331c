package com.cynonex.modbusclient.logic

/**
 * The TVM value kinds. Note the ordering has a gap at 2: `UINT16 = 4` comes after
 * `INT16 = 3`, so these numbers are codes, not display order.
 */
enum class TvmType(val code: Int) {
  BOOL(1),
  INT16(3),
  UINT16(4),
  INT32(5),
  UINT32(6),
  FLOAT32(7);

  /**
   * BOOL and FLOAT32 are neither, so isInteger is false for them.
   */
  val isSigned: Boolean get() = this == INT16 || this == INT32
  val isUnsigned: Boolean get() = this == UINT16 || this == UINT32
  val isInteger: Boolean get() = isSigned || isUnsigned

  /** The zero of this type: false, 0, 0u, or 0.0f. */
  val zero: TvmValue get() = TvmValue(this, 0)

  companion object {
    // Null for 2 and any other unlisted code.
    fun fromCode(code: Int): TvmType? = entries.firstOrNull { it.code == code }
  }
}
