/*
 * Immutable record of one logged packet: sequence, time, direction, hex text and summary.
 */
package com.cynonex.modbusclient.log

data class PacketRecord(
    val sequence: Long,
    val timestampMs: Long,
    val direction: PacketDirection,
    val hex: String,
    val summary: String,
    val notable: Boolean = false,
)
