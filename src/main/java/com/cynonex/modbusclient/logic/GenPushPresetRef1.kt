/*
 * Function object that passes each String to the held Gen's variable method and returns its Int.
 */
package com.cynonex.modbusclient.logic

internal class GenPushPresetRef1(private val receiver: LogicCompiler.Gen) : (String) -> Int {
    override operator fun invoke(it: String): Int {
        return receiver.variable(it)
    }
}
