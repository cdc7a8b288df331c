/*
 * Defines the rule bytecode's opcode numbers with per-opcode metadata: mnemonics in both
 * directions, what an argument refers to, and which flag bits are allowed. uses, allowsSoft and
 * allowsValue each classify a single opcode, and allowedFlags combines the latter two into a
 * SOFT/VALUE bit mask. name falls back to a two-digit hex form for opcodes missing from MNEMONICS.
 */
package com.cynonex.modbusclient.logic

/** Opcode constants + static metadata for the rule bytecode. */
object Op {
    const val NOP = 0x00
    const val PUSH_I32 = 0x01
    const val LOAD_VAR = 0x02
    const val PUSH_U32 = 0x04
    const val PUSH_F32 = 0x05
    const val PUSH_BOOL = 0x06
    const val QUALITY_IS = 0x07

    // Comparison
    const val EQ = 0x10
    const val NE = 0x11
    const val GT = 0x12
    const val GE = 0x13
    const val LT = 0x14
    const val LE = 0x15

    // Conversions
    const val I16_TO_I32 = 0x16
    const val U16_TO_U32 = 0x17
    const val I32_TO_F32 = 0x18
    const val U32_TO_F32 = 0x19
    const val F32_TO_I32 = 0x1B

    // Logic
    const val AND = 0x20
    const val OR = 0x21
    const val NOT = 0x22

    // Arithmetic
    const val ADD = 0x24
    const val SUB = 0x25
    const val MUL = 0x26
    const val DIV_SAFE = 0x27

    // Control flow
    const val JZ_FWD = 0x30
    const val JMP_FWD = 0x31

    // Actions (side effects)
    const val SET_OUTPUT = 0x40
    const val SET_MARKER = 0x41

    const val END_RULE = 0xFF
    const val ERR_TAKE = 0x08

    // Flag bits returned by allowedFlags.
    const val SOFT = 0x01
    const val VALUE = 0x02

    // Intrinsics (argument = function id).
    const val MATH1 = 0x28
    const val MATH2 = 0x29
    // State / time.
    const val SR_LATCH = 0x47
    const val HYSTERESIS = 0x49
    const val EMIT_EVENT = 0x48
    const val R_TRIG = 0x4A
    const val F_TRIG = 0x4B
    const val TIMER = 0x4C
    const val COUNTER = 0x4D

    /** What an opcode's argument refers to, if anything. */
    enum class Uses { NONE, ARG1, VAR, VAR_AND_MASK, COUNT, FUNCTION, EVENT, STATE, TIMER, COUNTER }

    /** Opcode -> mnemonic. */
    val MNEMONICS: Map<Int, String> = mapOf(
        NOP to "NOP", PUSH_I32 to "PUSH_I32", LOAD_VAR to "LOAD_VAR", PUSH_U32 to "PUSH_U32",
        PUSH_F32 to "PUSH_F32", PUSH_BOOL to "PUSH_BOOL", QUALITY_IS to "QUALITY_IS",
        EQ to "EQ", NE to "NE", GT to "GT", GE to "GE", LT to "LT", LE to "LE",
        I16_TO_I32 to "I16_TO_I32", U16_TO_U32 to "U16_TO_U32",
        I32_TO_F32 to "I32_TO_F32", U32_TO_F32 to "U32_TO_F32", F32_TO_I32 to "F32_TO_I32",
        AND to "AND", OR to "OR", NOT to "NOT",
        ADD to "ADD", SUB to "SUB", MUL to "MUL", DIV_SAFE to "DIV_SAFE",
        JZ_FWD to "JZ_FWD", JMP_FWD to "JMP_FWD",
        SET_OUTPUT to "SET_OUTPUT", SET_MARKER to "SET_MARKER", END_RULE to "END_RULE",
        ERR_TAKE to "ERR_TAKE",
        MATH1 to "MATH1", MATH2 to "MATH2",
        EMIT_EVENT to "EMIT_EVENT",
        R_TRIG to "R_TRIG", F_TRIG to "F_TRIG", SR_LATCH to "SR_LATCH", HYSTERESIS to "HYSTERESIS",
        TIMER to "TIMER", COUNTER to "COUNTER",
    )

    /**
     * Inverts MNEMONICS, and since every mnemonic string is distinct no entry is lost.
     */
    val BY_MNEMONIC: Map<String, Int> = MNEMONICS.entries.associate { (op, name) -> name to op }

    /**
     * Opcodes not listed, such as comparisons, arithmetic and END_RULE, map to NONE, so their
     * argument refers to nothing.
     */
    fun uses(opcode: Int): Uses = when (opcode) {
        PUSH_I32, PUSH_U32, PUSH_F32, PUSH_BOOL -> Uses.ARG1
        LOAD_VAR, SET_OUTPUT, SET_MARKER -> Uses.VAR
        QUALITY_IS -> Uses.VAR_AND_MASK
        JZ_FWD, JMP_FWD -> Uses.COUNT
        MATH1, MATH2 -> Uses.FUNCTION
        EMIT_EVENT -> Uses.EVENT
        SR_LATCH, HYSTERESIS, R_TRIG, F_TRIG -> Uses.STATE
        TIMER -> Uses.TIMER
        COUNTER -> Uses.COUNTER
        else -> Uses.NONE
    }

    /**
     * SOFT is permitted only on float-to-integer conversion, arithmetic, the intrinsics and output
     * or marker writes.
     */
    fun allowsSoft(opcode: Int): Boolean = when (opcode) {
        F32_TO_I32, ADD, SUB, MUL, DIV_SAFE,
        MATH1, MATH2,
        SET_OUTPUT, SET_MARKER -> true
        else -> false
    }

    fun allowsValue(opcode: Int): Boolean = opcode == TIMER || opcode == COUNTER

    /**
     * Example: MUL gives SOFT (1), TIMER gives VALUE (2) and EQ gives 0; no opcode passes both
     * checks, so the result is never 3.
     */
    fun allowedFlags(opcode: Int): Int = (if (allowsSoft(opcode)) SOFT else 0) or
        (if (allowsValue(opcode)) VALUE else 0)

    /**
     * Example: 0x4C gives "TIMER", while the unmapped 0x03 gives "0x03".
     */
    fun name(opcode: Int): String = MNEMONICS[opcode] ?: "0x%02X".format(opcode)

    /**
     * Every opcode constant declared above has a MNEMONICS entry, so this is false only for values
     * outside that set.
     */
    fun isKnown(opcode: Int): Boolean = MNEMONICS.containsKey(opcode)
}
