/*
 * Wraps a Gen as a (String) -> Int function by forwarding each name to its variable method.
 */
package com.cynonex.modbusclient.logic

internal class GenEmitStepRef1(private val receiver: LogicCompiler.Gen) : (String) -> Int {
    override operator fun invoke(it: String): Int {
        return receiver.variable(it)
    }
}
