/*
 * Holds a counter's count and its last up and down input states.
 */
package com.cynonex.modbusclient.logic

internal data class CounterMemory(
    val count: Int = 0,
    val lastUp: Boolean? = null,
    val lastDown: Boolean? = null,
)
