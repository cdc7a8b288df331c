/*
 * Adapts a Gen to (String) -> Int; each call forwards the name to its variable method.
 */
package com.cynonex.modbusclient.logic

internal class GenLegacyLevelsRef2(private val receiver: LogicCompiler.Gen) : (String) -> Int {
    override operator fun invoke(it: String): Int {
        return receiver.variable(it)
    }
}
