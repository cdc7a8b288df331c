package com.cynonex.modbusclient

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Value codec: turning a value *as the user reads it* into the registers to write, and back.
 *
 * This is the inverse of [RegisterDecoder] and understands the same [Format] (decimals,
 * digits, scale and offset). A value is shown as raw * T + offset, e.g. with T=0.1 a register
 * holding 2323 reads 232.3, and typing "232.3" writes 2323.
 */
object RegisterCodec {

    /** Number types that can display values scaled by T. */
    private val NUMERIC = setOf(
        DataType.UINT16, DataType.INT16,
        DataType.UINT32, DataType.INT32, DataType.INT32_LE,
        DataType.FLOAT, DataType.FLOAT_SWAPPED
    )

    fun isNumeric(type: DataType): Boolean = type in NUMERIC && !type.isBit

    fun isWritable(type: DataType): Boolean = type != DataType.NONE

    /** Decimals range the user can set. */
    const val MIN_DECIMALS = 0
    const val MAX_DECIMALS = 4

    /**
     * Format the registers as the user reads them: decode them as [RegisterDecoder] does,
     * then apply the scale factor and offset, round to the decimals and pad to the digits.
     */
    fun format(type: DataType, format: Format, registers: IntArray): String {
        if (registers.isEmpty()) return RegisterDecoder.NO_VALUE
        // Types without a numeric reading, bits included, skip scale and offset.
        if (!isNumeric(type)) return RegisterDecoder.format(type, registers)

        val raw = RegisterDecoder.format(type, registers)
        // Decoder text that is not a number, such as "NaN" or "+Inf", is shown unscaled.
        val value = raw.toBigDecimalOrNull() ?: return RegisterDecoder.format(type, registers)
        // The factor and offset pass through their Double.toString form, so T=0.1 multiplies by
        // exactly 0.1 rather than its binary expansion: 2323 gives 232.3, not 232.30000000000001.
        val shown = value.multiply(BigDecimal(format.scaleFactor.toString()))
            .add(BigDecimal(format.offset.toString()))
        // Decimals are clamped to 0..4, and setScale also adds zeros, so 232.3 with 2 decimals
        // shows "232.30".
        val rounded = shown.setScale(format.decimals.coerceIn(MIN_DECIMALS, MAX_DECIMALS), RoundingMode.HALF_UP)
        // toPlainString keeps very large or small results out of exponent notation before padding.
        return pad(rounded.toPlainString(), format.digits)
    }

    /** The decimal and padding user-facing format. */
    data class Format(
        val decimals: Int = 0,
        val digits: Int = 0,
        val scaleFactor: Double = 1.0,
        val offset: Double = 0.0
    ) {
        companion object {
            val PLAIN = Format()
            fun of(widget: WidgetConfig) = Format(widget.decimals, widget.digits, widget.scaleFactor, widget.offset)
        }
    }

    /** Decode with the identity factor: the value as it sits in the register. */
    fun format(type: DataType, registers: IntArray): String =
        format(type, Format.PLAIN, registers)

    /** Zero-pad the integer part to [digits] places, keeping the sign. */
    private fun pad(text: String, digits: Int): String {
        if (digits <= 0) return text
        val negative = text.startsWith("-")
        val body = if (negative) text.substring(1) else text
        val whole = body.substringBefore('.')
        // An integer part already as wide as digits is returned unchanged and never truncated.
        if (whole.length >= digits) return text
        // The sign stays outside the padded width: "-5.25" with 3 digits becomes "-005.25".
        val padded = whole.padStart(digits, '0') +
            if ('.' in body) "." + body.substringAfter('.') else ""
        return if (negative) "-$padded" else padded
    }

    /** True when the first register is nonzero. */
    fun isBitSet(registers: IntArray): Boolean = registers.firstOrNull()?.let { it != 0 } ?: false

    /** Why a value can't be sent to a board. */
    class EncodeException(message: String) : Exception(message)

    /**
     * Turn what the user typed into the exact registers to write.
     *
     * A displayed number is the raw value *times T plus offset*, so for a number we solve that
     * for the raw integer and check it fits the register width. Anything out of range is an
     * error rather than being wrapped into range.
     */
    @Throws(EncodeException::class)
    fun encode(
        type: DataType,
        format: Format,
        text: String,
        textLengthRegisters: Int = 1
    ): IntArray {
        val input = text.trim()
        if (input.isEmpty()) throw EncodeException("Nothing to write")

        return when (type) {
            DataType.NONE -> throw EncodeException("Data type None cannot be written")

            DataType.COIL, DataType.BIT_IN_REGISTER ->
                intArrayOf(parseBit(input))

            DataType.UINT16 -> intArrayOf(unscale(input, format, 0L, 0xFFFFL).toInt())

            DataType.INT16 -> {
                val v = unscale(input, format, -32768L, 32767L).toInt()
                // This keeps the 16-bit two's complement, so -1 is written as 0xFFFF.
                intArrayOf(v and 0xFFFF)
            }

            // 0xFFFFFFFF does not fit an Int, but toInt keeps the same 32 bits. So 4294967295
            // becomes -1 and is written as 0xFFFF, 0xFFFF.
            DataType.UINT32 -> split32(unscale(input, format, 0L, 0xFFFF_FFFFL).toInt(), swapped = false)

            DataType.INT32 -> split32(
                unscale(input, format, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(),
                swapped = false
            )

            DataType.INT32_LE -> split32(
                unscale(input, format, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(),
                swapped = true
            )

            // A float stores the unscaled value as well: with T=0.1, typing 232 stores 2320.0.
            DataType.FLOAT -> split32(toFloatBits(input, format), swapped = false)
            DataType.FLOAT_SWAPPED -> split32(toFloatBits(input, format), swapped = true)

            // Hex, binary and text inputs ignore the format's scale and offset.
            DataType.HEX16 -> intArrayOf(parseHex(input, 4))
            DataType.HEX32 -> split32(parseHex(input, 8), swapped = false)
            DataType.BINARY -> intArrayOf(parseBinary(input))

            DataType.TEXT_ASCII -> encodeAscii(input, textLengthRegisters)
        }
    }

    /** Encode with the identity factor. */
    @Throws(EncodeException::class)
    fun encode(type: DataType, text: String, textLengthRegisters: Int = 1): IntArray =
        encode(type, Format.PLAIN, text, textLengthRegisters)

    /**
     * Matching is case-insensitive, so "ON" and "True" both work.
     */
    private fun parseBit(text: String): Int = when (text.lowercase()) {
        "0", "off", "low", "false", "no", "reset" -> 0
        "1", "on", "high", "true", "yes", "set" -> 1
        else -> throw EncodeException("Expected 0 or 1")
    }

    private fun unscale(text: String, format: Format, min: Long, max: Long): Long {
        val shown = text.toBigDecimalOrNull()
            ?: throw EncodeException("\"$text\" is not a number")
        // raw = (shown - offset) / T  — the exact inverse of what format() does.
        val raw = shown.subtract(BigDecimal(format.offset.toString()))
            .divide(BigDecimal(format.scaleFactor.toString()), MathContext.DECIMAL64)
        val rounded = try {
            // This rounds HALF_UP to the nearest raw integer. With T=0.1, "232.34" gives 2323.4
            // and stores 2323, while "232.35" stores 2324. A result beyond Long becomes an
            // EncodeException.
            raw.setScale(0, RoundingMode.HALF_UP).longValueExact()
        } catch (e: ArithmeticException) {
            throw EncodeException("Value is too large for this data type")
        }
        // The range is checked on the rounded raw value, so the limits apply to what is actually
        // written.
        if (rounded !in min..max) {
            // Show the bounds in the units the user sees, not raw register numbers.
            val lo = shownFor(min, format)
            val hi = shownFor(max, format)
            throw EncodeException("Out of range for this type (" + lo + " … " + hi + ")")
        }
        return rounded
    }

    private fun shownFor(raw: Long, format: Format): String =
        BigDecimal(raw).multiply(BigDecimal(format.scaleFactor.toString()))
            .add(BigDecimal(format.offset.toString()))
            .setScale(format.decimals.coerceIn(MIN_DECIMALS, MAX_DECIMALS), RoundingMode.HALF_UP)
            .toPlainString()

    private fun toFloatBits(text: String, format: Format): Int {
        val shown = text.toDoubleOrNull()
            ?: throw EncodeException("\"$text\" is not a number")
        // Unlike the integer types, the float keeps the fractional raw value and is not rounded to
        // a whole number.
        val raw = ((shown - format.offset) / format.scaleFactor).toFloat()
        if (raw.isNaN() || raw.isInfinite()) throw EncodeException("Value is not finite")
        return raw.toRawBits()
    }

    /** A 32-bit value as two words; [swapped] gives the low word first. */
    private fun split32(value: Int, swapped: Boolean): IntArray {
        // 0x12345678 splits into 0x1234 and 0x5678; swapped writes 0x5678 first.
        val high = (value ushr 16) and 0xFFFF
        val low = value and 0xFFFF
        return if (swapped) intArrayOf(low, high) else intArrayOf(high, low)
    }

    private fun parseHex(text: String, maxDigits: Int): Int {
        // Only one "0x" or "0X" prefix is removed and inner spaces are dropped, so "01 F4" is
        // accepted.
        val body = text.removePrefix("0x").removePrefix("0X").replace(" ", "")
        if (body.isEmpty() || !body.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) {
            throw EncodeException("Expected hex digits, e.g. 0x01F4")
        }
        if (body.length > maxDigits) {
            throw EncodeException("At most $maxDigits hex digits for this type")
        }
        // Parsing as Long lets eight digits above 0x7FFFFFFF, such as FFFFFFFF, parse without
        // overflow; toInt then keeps the 32 bits.
        return body.toLong(16).toInt()
    }

    private fun parseBinary(text: String): Int {
        val body = text.replace(" ", "")
        if (body.isEmpty() || !body.all { it == '0' || it == '1' }) {
            throw EncodeException("Expected 0 and 1 only")
        }
        if (body.length > 16) throw EncodeException("At most 16 bits for this type")
        return body.toInt(2)
    }

    /**
     * Two ASCII characters per register, high byte first. Short text is padded with spaces
     * to fill every register.
     */
    private fun encodeAscii(text: String, registerCount: Int): IntArray {
        // Only codes above 127 are rejected; control characters below 0x20 are still written.
        if (text.any { it.code > 127 }) throw EncodeException("ASCII characters only")
        val capacity = registerCount * 2
        if (text.length > capacity) throw EncodeException("At most $capacity characters at this length")
        // Space padding matches the decoder, which trims trailing spaces. "AB C" in 3 registers
        // becomes 0x4142, 0x2043, 0x2020.
        val padded = text.padEnd(capacity, ' ')
        return IntArray(registerCount) { i ->
            (padded[i * 2].code shl 8) or padded[i * 2 + 1].code
        }
    }

    private fun String.toBigDecimalOrNull(): BigDecimal? = try {
        // Input is rounded to 16 significant digits when parsed.
        BigDecimal(this, MathContext.DECIMAL64)
    } catch (e: NumberFormatException) {
        null
    }

    const val NO_VALUE = RegisterDecoder.NO_VALUE
}
