package com.cynonex.modbusclient.logic

/** What a MATH block does. [formula] uses letters A, B, C, ... as its inputs; the result is written
 *  to [outputTagId] when that is non-empty. */
data class MathSpec(
    val formula: String = "",
    val outputTagId: String = "",
    val runWhen: RunWhen = RunWhen.ALWAYS,
    val condition: LogicInput = LogicInput(),
    val onError: MathPolicy = MathPolicy.HOLD,  // what to do when the output can't be computed
    val fallback: Double = 0.0,
    val refreshSeconds: Int = 0,
) {
    val writes: Boolean get() = outputTagId.isNotEmpty()

    companion object {
        const val MAX_VARIABLES = 8
        const val MAX_FORMULA = 200
        // Maps a zero-based input index to its formula letter: 0 gives 'A', 7 (MAX_VARIABLES - 1)
        // gives 'H'. The range isn't checked here.
        fun letter(index: Int): Char = ('A' + index)
    }
}
