/*
 * Adapts a Gen to (String) -> Int; each call forwards the name to its variable method unchanged.
 */
package com.cynonex.modbusclient.logic

internal class GenStatefulBlockRef5(private val receiver: LogicCompiler.Gen) : (String) -> Int {
    override operator fun invoke(it: String): Int {
        return receiver.variable(it)
    }
}
