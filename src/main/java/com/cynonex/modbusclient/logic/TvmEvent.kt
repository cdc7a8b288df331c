/*
 * Pairs an event id with the id of a rule.
 */
package com.cynonex.modbusclient.logic

data class TvmEvent(
    val eventId: Int,
    val ruleId: Int
)
