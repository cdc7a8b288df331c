package com.cynonex.modbusclient.logic

/** An action target, split by branch. */
data class CompiledAction(val branch: Branch, val index: Int, val varId: Int)
