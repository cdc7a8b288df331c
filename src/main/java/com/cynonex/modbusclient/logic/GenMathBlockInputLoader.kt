/*
 * For index i, calls the Gen's loadMathInput with the block's input at i; it ignores the
 * instruction list and returns nothing.
 */
package com.cynonex.modbusclient.logic

internal class GenMathBlockInputLoader(
    private val gen: LogicCompiler.Gen,
    private val block: LogicBlock
) : (Int, List<TvmInstruction>) -> Unit {
    override operator fun invoke(i: Int, instructions: List<TvmInstruction>) {
        gen.loadMathInput(block.inputs[i])
    }
}
