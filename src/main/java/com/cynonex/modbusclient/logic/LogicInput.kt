package com.cynonex.modbusclient.logic

/**
 * One input to a block's gate. It pulls a tag, or references another block's output via
 * [InputSource.BLOCK], and may be compared against another tag or a constant.
 */
data class LogicInput(
    val source: InputSource = InputSource.TAG,
    val tagId: String = "",
    val blockId: String = "",
    /** Logical NOT — inverts whatever the rest of the input contributes. */
    val invert: Boolean = false,
    /** Comparison operator applied to the input. */
    val op: CompareOp = CompareOp.NE,
    /** Compare against another tag instead of a numeric constant. */
    val compareToTag: Boolean = false,
    /** Constant operand. */
    val constant: Double = 0.0,
    /** Operand tag (used when compareToTag). */
    val operandTagId: String = "",
    val constantHigh: Double = 0.0,
) {
    /** True when compared against another tag and the operator is not a range. */
    val comparesWithTag: Boolean get() = compareToTag && !op.isRange

    /**
     * Only the field for the current source counts, so a leftover tagId on a BLOCK input is
     * ignored.
     */
    val isSet: Boolean get() = when (source) {
        InputSource.TAG -> tagId.isNotEmpty()
        InputSource.BLOCK -> blockId.isNotEmpty()
    }

    /**
     * This input repointed at [block]. A compared input on a math block keeps its operator and
     * constants but drops its tag operands; otherwise it becomes a plain block reference.
     */
    fun pointedAt(block: LogicBlock, wasCompared: Boolean): LogicInput =
        if (!block.isMath || !wasCompared)
            /**
             * All other fields reset to defaults, dropping any inversion, operator and constants.
             */
            LogicInput(source = InputSource.BLOCK, blockId = block.id)
        else
            copy(
                source = InputSource.BLOCK,
                blockId = block.id,
                tagId = "",
                invert = false,
                compareToTag = false,
                operandTagId = "",
            )
}
