package com.cynonex.modbusclient.logic

/**
 * One instruction: `opcode:u8 | flags:u8 | arg0:u16 LE | arg1:u32 LE`.
 *
 * Most opcodes take no operand, so the operand fields are opt-in ([Op.uses] says
 * which) and [flags], [arg0] and [arg1] are zero by default.
 *
 * [opcode] and [flags] must fit in 0..255 and [arg0] in 0..65535; anything else is
 * rejected on construction.
 */
data class TvmInstruction(
    val opcode: Int,
    val arg0: Int = 0,
    val arg1: Int = 0,
    val flags: Int = 0,
) {
    /**
     * arg1 is not range-checked because it fills all 32 bits; negative Ints stand for values from
     * 0x80000000 up.
     */
    init {
        require(opcode in 0..0xFF) { "opcode out of range: $opcode" }
        require(flags in 0..0xFF) { "flags out of range: $flags" }
        require(arg0 in 0..0xFFFF) { "arg0 out of range: $arg0" }
    }

    /** 8 bytes, little-endian. */
    fun toBytes(): ByteArray {
        // A negative arg1 encodes as its two's-complement bits, e.g. -1 gives FF FF FF FF.
        val a1 = arg1
        return byteArrayOf(
            opcode.toByte(),
            flags.toByte(),
            (arg0 and 0xFF).toByte(),
            (arg0 ushr 8).toByte(),
            (a1 and 0xFF).toByte(),
            (a1 ushr 8 and 0xFF).toByte(),
            (a1 ushr 16 and 0xFF).toByte(),
            (a1 ushr 24).toByte(),
        )
    }

    override fun toString(): String {
        val name = Op.name(opcode)
        val operand = when (Op.uses(opcode)) {
            Op.Uses.NONE -> name
            // Opcode 5 carries the raw bits of a float constant in arg1.
            Op.Uses.ARG1 -> if (opcode == 5) {
                "$name ${Float.fromBits(arg1)}"
            } else {
                "$name $arg1"
            }
            Op.Uses.VAR -> "$name v$arg0"
            Op.Uses.VAR_AND_MASK -> String.format("$name v$arg0, 0x%02X", arg1)
            Op.Uses.COUNT -> "$name +$arg0"
            Op.Uses.FUNCTION -> "$name ${if (opcode == 40) MathFn.name(arg0) else MathFn2.name(arg0)}"
            Op.Uses.EVENT -> "$name #$arg0"
            Op.Uses.STATE -> "$name s$arg0"
            Op.Uses.TIMER -> "$name t$arg0 ${TvmTimer.name(arg1)}"
            Op.Uses.COUNTER -> "$name c$arg0"
        }
        // Known flag values get a word; anything else is printed as raw hex.
        val suffix = when {
            flags == 0 -> ""
            flags == 1 -> " soft"
            // Flag value 2 gets a word only on opcodes Op.allowsValue accepts; elsewhere it prints
            // as raw hex.
            flags == 2 && Op.allowsValue(opcode) -> " value"
            else -> String.format(" [flags 0x%02X]", flags)
        }
        return operand + suffix
    }

    companion object {
        /**
         * Must match the byte count written by toBytes and read by fromBytes.
         */
        const val SIZE = 8

        /**
         * Masking with 0xFF stops bytes of 0x80 and above from sign-extending into negative Ints.
         */
        private fun u8(bytes: ByteArray, offset: Int, index: Int): Int =
            bytes[offset + index].toInt() and 0xFF

        /** Decodes one instruction at [offset]. */
        fun fromBytes(bytes: ByteArray, offset: Int = 0): TvmInstruction {
            val opcode = u8(bytes, offset, 0)
            val flags = u8(bytes, offset, 1)
            // Two masked bytes give at most 0xFFFF, so the init check always passes.
            val arg0 = u8(bytes, offset, 2) or (u8(bytes, offset, 3) shl 8)
            // shl 24 can set the sign bit, so bytes 00 00 00 80 decode to Int.MIN_VALUE, which
            // round-trips through toBytes.
            val arg1 = u8(bytes, offset, 4) or
                (u8(bytes, offset, 5) shl 8) or
                (u8(bytes, offset, 6) shl 16) or
                (u8(bytes, offset, 7) shl 24)
            // Needs eight bytes from offset; a shorter array throws an out-of-bounds exception.
            return TvmInstruction(opcode, arg0, arg1, flags)
        }

        /** Cost of [opcode], with no function operand. */
        fun cost(opcode: Int, operandType: TvmType? = null): Int = weight(opcode, 0, operandType)

        /**
         * Cost of [instruction]. Its [arg0] selects the function of a MATH1/MATH2 opcode,
         * which changes the cost.
         */
        fun cost(instruction: TvmInstruction, operandType: TvmType? = null): Int =
            weight(instruction.opcode, instruction.arg0, operandType)

        /**
         * Unlisted opcodes cost 1. FLOAT32 operands raise some costs, e.g. opcode 39 costs 6 on
         * FLOAT32 and 1 otherwise.
         */
        private fun weight(opcode: Int, fn: Int, operandType: TvmType?): Int = when (opcode) {
            27 -> 3
            64, 65 -> 2
            in 16..21 -> if (operandType == TvmType.FLOAT32) 2 else 1
            in 22..25 -> 3
            in 36..38 -> if (operandType == TvmType.FLOAT32) 3 else 1
            39 -> if (operandType == TvmType.FLOAT32) 6 else 1
            // MATH1: cheap functions cost 3, the rest 6.
            40 -> when (fn) {
                1, 2, 4, 5, 6, 7, 8 -> 3
                else -> 6
            }
            // MATH2: functions 3 and 4 cost 2, the rest 6.
            41 -> if (fn == 3 || fn == 4) 2 else 6
            in 71..77 -> 2
            else -> 1
        }
    }
}
