package com.cynonex.modbusclient.logic

// ---- Compilation statistics ------------------------------------------------

data class RuleStats(val pageId: String, val instructions: Int, val cost: Int, val maxStack: Int)
