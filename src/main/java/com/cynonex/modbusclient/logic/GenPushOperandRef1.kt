/*
 * Adapts a Gen to (String) -> Int, returning whatever its variable method gives for the name.
 */
package com.cynonex.modbusclient.logic

internal class GenPushOperandRef1(private val receiver: LogicCompiler.Gen) : (String) -> Int {
    override operator fun invoke(it: String): Int {
        return receiver.variable(it)
    }
}
