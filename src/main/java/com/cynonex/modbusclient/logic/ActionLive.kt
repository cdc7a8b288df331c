package com.cynonex.modbusclient.logic

/** Live status of one action. */
data class ActionLive(
    val branch: Branch,
    val index: Int,
    /** The value last written by this action, formatted. */
    val write: String? = null,
    val failed: Boolean = false,
)
