package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.MemoryWrite

/**
 * One store bucket: the owning variable [varId], the tag it belongs to ([tagId]),
 * its current [value] and the [write] that produced it.
 */
data class LogicStore(
    val varId: Int,
    val tagId: String,
    val value: TvmValue,
    val write: MemoryWrite,
)
