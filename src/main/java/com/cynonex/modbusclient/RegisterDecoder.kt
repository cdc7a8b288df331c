package com.cynonex.modbusclient

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.abs

/**
 * Interprets the raw 16-bit holding registers a device returns, according to a [DataType].
 *
 * Everything here works on `IntArray` of register words as read off the wire (0..65535).
 * Byte order / word order handling for multi-register types lives here.
 */
object RegisterDecoder {

    /**
     * Placeholder shown when there is no value to display.
     * [format] also returns this for an empty register array.
     */
    const val NO_VALUE = "—"

    /**
     * Render one value of [type] from its [registers].
     * Assumes the register list is already the right length for the type.
     */
    fun format(type: DataType, registers: IntArray): String {
        if (registers.isEmpty()) return NO_VALUE
        return when (type) {
            DataType.NONE -> NO_VALUE
            // Any nonzero word reads as "1".
            DataType.COIL, DataType.BIT_IN_REGISTER -> (registers[0] != 0).let { if (it) "1" else "0" }
            DataType.UINT16 -> registers[0].toString()
            // toShort reinterprets the word as signed, so 65535 shows -1.
            DataType.INT16 -> registers[0].toShort().toString()
            // Widening to Long and masking reads the bits as unsigned: 0xFFFFFFFF shows 4294967295
            // rather than -1.
            DataType.UINT32 -> (combine(registers, swapped = false).toLong() and 0xFFFFFFFFL).toString()
            DataType.INT32 -> combine(registers, swapped = false).toString()
            DataType.INT32_LE -> combine(registers, swapped = true).toString()
            DataType.FLOAT -> formatFloat(Float.fromBits(combine(registers, swapped = false)))
            DataType.FLOAT_SWAPPED -> formatFloat(Float.fromBits(combine(registers, swapped = true)))
            DataType.HEX16 -> "0x%04X".format(registers[0])
            DataType.HEX32 -> "0x%08X".format(combine(registers, swapped = false))
            DataType.BINARY -> formatBinary(registers[0])
            DataType.TEXT_ASCII -> formatAscii(registers)
        }
    }

    /**
     * Assemble two 16-bit words into a 32-bit int.
     * Default ([swapped] = false): high word in the first register (big-endian, "ABCD" word order).
     * [swapped] = true: the two words are swapped ("CDAB", low word first).
     */
    private fun combine(registers: IntArray, swapped: Boolean): Int {
        // With a single register, that word alone is returned as the low 16 bits.
        if (registers.size < 2) return registers[0] and 0xFFFF
        val high = if (swapped) registers[1] else registers[0]
        val low = if (swapped) registers[0] else registers[1]
        // Each word is masked to 16 bits before joining, so a value outside 0..65535 cannot spill
        // into the other half.
        return ((high and 0xFFFF) shl 16) or (low and 0xFFFF)
    }

    private const val FLOAT_SIGNIFICANT_DIGITS = 7

    /**
     * The value is expanded exactly and then cut to 7 significant digits. 0.1f expands to
     * 0.100000001490116..., rounds to 0.1000000, and stripping zeros leaves "0.1".
     */
    private fun formatFloat(value: Float): String = when {
        value.isNaN() -> "NaN"
        value == Float.POSITIVE_INFINITY -> "+Inf"
        value == Float.NEGATIVE_INFINITY -> "-Inf"
        // -0f compares equal to 0f, so it also shows "0". Magnitudes below 0.0001 or at least 1e7
        // use Locale.US scientific notation, so the decimal separator is always a dot.
        value == 0f -> "0"
        // Values with |v| < 0.0001 or >= 1e7 are shown in scientific notation
        abs(value) >= 1e7f || abs(value) < 0.0001f -> String.format(Locale.US, "%.6E", value)
        else -> BigDecimal(value.toDouble())
            .round(MathContext(FLOAT_SIGNIFICANT_DIGITS))
            .stripTrailingZeros()
            .toPlainString()
    }

    /** MSB first, grouped into nibbles: `1010 0110 0111 0100`. */
    private fun formatBinary(word: Int): String =
        (15 downTo 0)
            .map { if ((word shr it) and 1 == 1) '1' else '0' }
            .chunked(4) { it.joinToString("") }
            .joinToString(" ")

    /**
     * Each register holds two characters, high byte first.
     * Non-printable bytes render as '.'; NUL bytes become spaces and trailing spaces are trimmed.
     */
    private fun formatAscii(registers: IntArray): String {
        val sb = StringBuilder()
        for (word in registers) {
            sb.append(printable((word shr 8) and 0xFF))
            sb.append(printable(word and 0xFF))
        }
        // Only trailing spaces are trimmed, so end padding and NUL bytes vanish while leading
        // spaces stay.
        val trimmed = sb.toString().trimEnd(' ')
        // Text that is entirely blank shows NO_VALUE.
        return trimmed.ifEmpty { NO_VALUE }
    }

    private fun printable(byte: Int): Char = when (byte) {
        0 -> ' '
        in 0x20..0x7E -> byte.toChar()
        else -> '.'
    }
}
