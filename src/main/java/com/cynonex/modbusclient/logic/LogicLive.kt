package com.cynonex.modbusclient.logic

/** Live state of the logic: per-block values keyed by block id, faults and scan count. */
data class LogicLive(
    val blocks: Map<String, BlockLive> = emptyMap(),
    val faults: Map<String, String> = emptyMap(),
    val scans: Long = 0,
)
