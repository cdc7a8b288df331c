package com.cynonex.modbusclient.logic

import kotlin.math.floor

/**
 * A TVM value. Every value is a 32-bit stack slot, so the payload is an Int regardless of
 * type: zero-extended for bool, sign-extended for int16, bit-copied for the 32-bit types and
 * float. The value carries its own type to say how the payload is read.
 */
data class TvmValue(
  val type: TvmType,
  val payload: Int,
  /** The decimal-scale exponent the value was shaped at; it survives the copy. */
  val scale10: Int = 0,
) {
  /**
   * Any nonzero payload reads as true, though bool() only ever stores 0 or 1.
   */
  val asBool: Boolean get() = payload != 0

  /** Signed view. Only meaningful when the type is signed or the value came from an int. */
  val asInt: Int get() = payload

  /** Unsigned view of the payload, widened to Long so 0xFFFFFFFF stays positive. */
  val asUInt: Long get() = payload.toLong() and 0xFFFFFFFFL

  val asFloat: Float get() = Float.fromBits(payload)

  /**
   * The value as a number, by its type. The payload is a stack slot, and reading a float as
   * an int or an unsigned as signed would silently reinterpret it.
   */
  val number: Double
    get() = when (type) {
      TvmType.BOOL -> if (asBool) 1.0 else 0.0
      // Payload -1 reads here as 4294967295.0, not -1.0.
      TvmType.UINT32 -> asUInt.toDouble()
      TvmType.FLOAT32 -> asFloat.toDouble()
      // The 16-bit and int32 types are already extended into the payload, so the int is the number.
      TvmType.INT16, TvmType.UINT16, TvmType.INT32 -> payload.toDouble()
    }

  override fun toString(): String = when (type) {
    TvmType.BOOL -> asBool.toString()
    TvmType.UINT32 -> "${asUInt}u"
    TvmType.FLOAT32 -> "${asFloat}f"
    TvmType.INT16, TvmType.UINT16, TvmType.INT32 -> "$payload:${type.name.lowercase()}"
  }

  companion object {
    fun bool(value: Boolean) = TvmValue(TvmType.BOOL, if (value) 1 else 0)

    /** int16: sign-extended into the slot. */
    fun i16(value: Int) = TvmValue(TvmType.INT16, value.toShort().toInt())

    /** uint16: zero-extended into the slot. */
    fun u16(value: Int) = TvmValue(TvmType.UINT16, value and 0xFFFF)

    fun i32(value: Int) = TvmValue(TvmType.INT32, value)

    /** uint32: bit-copied into the slot (0xFFFFFFFFu is not a negative int). */
    fun u32(value: Long) = TvmValue(TvmType.UINT32, value.toInt())

    fun f32(value: Float) = TvmValue(TvmType.FLOAT32, value.toRawBits())

    /**
     * Builds a value of [type] from a concrete number, or null if it does not fit.
     *
     * Integers must be whole and in range: a non-round number is rejected rather than
     * silently truncated.
     */
    fun of(type: TvmType, value: Double): TvmValue? {
      // NaN and infinities are rejected for every type, FLOAT32 included.
      if (value.isInfinite() || value.isNaN()) return null
      return when (type) {
        TvmType.BOOL -> when (value) {
          0.0 -> bool(false)
          1.0 -> bool(true)
          else -> null
        }
        // Doubles beyond float range become infinite and are rejected, but precision loss is not:
        // 16777217.0 becomes 16777216f.
        TvmType.FLOAT32 -> value.toFloat().takeIf { it.isFinite() }?.let { f32(it) }
        TvmType.INT16, TvmType.UINT16, TvmType.INT32, TvmType.UINT32 -> {
          // 2.5 is rejected; -0.0 counts as whole.
          if (value != floor(value)) return null
          val range = TvmRange.of(type)
          // Checked first because the conversions below would otherwise wrap or truncate
          // out-of-range input.
          if (value < range.first || value > range.last) return null
          when (type) {
            // Through Long, since Double.toInt() saturates at Int.MAX_VALUE; 4294967295.0 becomes
            // payload -1.
            TvmType.UINT32 -> u32(value.toLong())
            TvmType.INT16 -> i16(value.toInt())
            TvmType.UINT16 -> u16(value.toInt())
            else -> i32(value.toLong().toInt())
          }
        }
      }
    }
  }
}
