/*
 * Labels a LogicCompiler.Writer as its block's display name, then " on ", then its rule's name.
 */
package com.cynonex.modbusclient.logic

internal object CheckSingleWriterPlaceLabel : (LogicCompiler.Writer) -> CharSequence {
    override operator fun invoke(it: LogicCompiler.Writer): CharSequence = "${it.block.displayName} on ${it.rule.name}"
}
