/*
 * Defines bit positions for optional features and derives, from a program's bindings and
 * instructions, an Int mask of those it needs. Each constant is a bit index, not a mask; mask
 * turns it into a single-bit value, and requiredBy ORs such values together.
 */
package com.cynonex.modbusclient.logic

/** Required-feature bitmask. */
object TvmFeature {
    const val TIMERS = 0
    const val COUNTERS = 1
    const val LATCH = 2
    const val EVENTS = 3
    const val RETAIN = 4
    const val TYPED_ARITHMETIC = 5
    const val MODBUS_BINDINGS = 6
    const val ROLLBACK = 7
    const val HYSTERESIS = 8
    const val FLOAT32 = 9
    const val BITFIELD = 10
    const val WORD_ORDER_CONVERSION = 11
    const val FIXED_INSTRUCTION_8B = 12
    const val WEIGHTED_EXECUTION_BUDGET = 13
    const val EDGE_TRIGGERS = 14
    const val QUALITY_TEST = 15
    const val SAME_SCAN_INTERNAL = 16
    const val DEBUG_PROBES = 17
    const val MATH_FUNCTIONS = 18
    const val SOFT_ERRORS = 19
    const val STATE_BLOCKS = 20

    /**
     * For example mask(FLOAT32) is 1 shl 9 = 512; the indexes here run from 0 to 20, so each fits
     * in an Int.
     */
    fun mask(feature: Int): Int = 1 shl feature

    /** Features the compiled program actually uses. */
    fun requiredBy(program: TvmProgram): Int {
        var required = 0
        // Any FLOAT32 binding sets the FLOAT32 bit even when no instruction does.
        if (program.bindings.any { it.type == TvmType.FLOAT32 }) required = required or mask(FLOAT32)
        for (ins in program.code) {
            when (ins.opcode) {
                // Opcodes absent from this when add nothing; some set two bits, e.g. 76 gives
                // mask(TIMERS) or mask(STATE_BLOCKS) = 1 + 1048576 = 1048577.
                5, 27, 24, 25 -> required = required or mask(FLOAT32)
                7 -> required = required or mask(QUALITY_TEST)
                8 -> required = required or mask(SOFT_ERRORS)
                40, 41 -> required = required or mask(MATH_FUNCTIONS) or mask(FLOAT32)
                71 -> required = required or mask(LATCH) or mask(STATE_BLOCKS)
                72 -> required = required or mask(EVENTS)
                73 -> required = required or mask(HYSTERESIS) or mask(STATE_BLOCKS)
                74, 75 -> required = required or mask(EDGE_TRIGGERS)
                76 -> required = required or mask(TIMERS) or mask(STATE_BLOCKS)
                77 -> required = required or mask(COUNTERS) or mask(STATE_BLOCKS)
            }
            // Bit 0 of an instruction's flags sets SOFT_ERRORS whatever the opcode, so opcode 8 is
            // not its only source.
            if (ins.flags and 1 != 0) required = required or mask(SOFT_ERRORS)
        }
        return required
    }
}
