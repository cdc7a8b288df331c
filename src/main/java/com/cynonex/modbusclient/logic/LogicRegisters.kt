package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.RuleText

/**
 * Between the registers of a [DataType] and the rule engine's [TvmValue]s, in the word
 * order [com.cynonex.modbusclient.RegisterDecoder] reads: high word first, low word
 * first for the swapped types.
 */
object LogicRegisters {

    /**
     * The value the [registers] hold, or null when they are too few for the type, the type
     * has no rule value (NONE, TEXT_ASCII), or a float is not finite.
     */
    fun decode(type: DataType, registers: List<Int>): TvmValue? {
        val tvm = LogicTag.typeOf(type) ?: return null
        if (registers.size < maxOf(1, type.registerCount)) return null
        val first = registers[0] and 0xFFFF
        return when (tvm) {
            // Any nonzero word reads as on, as the decoder shows it.
            TvmType.BOOL -> TvmValue.bool(first != 0)
            TvmType.INT16 -> TvmValue.i16(first)
            TvmType.UINT16 -> TvmValue.u16(first)
            TvmType.INT32 -> TvmValue.i32(combine(registers, swapped(type)))
            TvmType.UINT32 -> TvmValue(TvmType.UINT32, combine(registers, swapped(type)))
            TvmType.FLOAT32 -> Float.fromBits(combine(registers, swapped(type)))
                .takeIf { it.isFinite() }?.let { TvmValue.f32(it) }
        }
    }

    /** The registers that write [value] as [type]: one word, or two for the 32-bit types. */
    fun encode(type: DataType, value: TvmValue): IntArray {
        val bits = value.payload
        return when {
            type.isBit -> intArrayOf(if (value.asBool) 1 else 0)
            type.registerCount >= 2 -> {
                val high = (bits ushr 16) and 0xFFFF
                val low = bits and 0xFFFF
                if (swapped(type)) intArrayOf(low, high) else intArrayOf(high, low)
            }
            else -> intArrayOf(bits and 0xFFFF)
        }
    }

    /** [value] as the operator reads it: ON or OFF, or the number. */
    fun describe(value: TvmValue): String = when (value.type) {
        TvmType.BOOL -> if (value.asBool) "ON" else "OFF"
        TvmType.FLOAT32 -> RuleText.value(value.asFloat)
        TvmType.UINT32 -> value.asUInt.toString()
        TvmType.INT16, TvmType.UINT16, TvmType.INT32 -> value.payload.toString()
    }

    private fun swapped(type: DataType) = type == DataType.INT32_LE || type == DataType.FLOAT_SWAPPED

    private fun combine(registers: List<Int>, swapped: Boolean): Int {
        val high = if (swapped) registers[1] else registers[0]
        val low = if (swapped) registers[0] else registers[1]
        return ((high and 0xFFFF) shl 16) or (low and 0xFFFF)
    }
}
