/*
 * Wraps a Gen so that calling this with a name returns that Gen's variable result.
 */
package com.cynonex.modbusclient.logic

internal class GenPushTimeRef1(private val receiver: LogicCompiler.Gen) : (String) -> Int {
    override operator fun invoke(it: String): Int {
        return receiver.variable(it)
    }
}
