/*
 * Immutable connection snapshot; defaults describe an idle, unconnected, non-emulated link with no
 * cycle time.
 */
package com.cynonex.modbusclient

data class ServerState(
    val connected: Boolean = false,
    val statusMessage: String = "Idle",
    val isError: Boolean = false,
    val cycleMs: Long? = null,
    val emulated: Boolean = false
)
