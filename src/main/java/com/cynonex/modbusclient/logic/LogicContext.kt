package com.cynonex.modbusclient.logic

/** Known monitoring pages, phones, messages and gateways. */
data class LogicContext(
    val monitoringPages: Set<String> = emptySet(),
    val phones: Set<String> = emptySet(),
    val messages: Set<String> = emptySet(),
    val gateways: Map<String, String> = emptyMap()
)
