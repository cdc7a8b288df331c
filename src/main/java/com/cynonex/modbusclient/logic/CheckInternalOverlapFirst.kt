/*
 * Pairs a rule and a block with one LogicCompiler.Use, all fixed when constructed.
 */
package com.cynonex.modbusclient.logic

internal class CheckInternalOverlapFirst(
    val rule: RuleSource,
    val block: LogicBlock,
    val use: LogicCompiler.Use
)
