/*
 * Ties a variable id to a source and type; INTERNAL sources default to RW, others to RO.
 */
package com.cynonex.modbusclient.logic

data class TvmBinding(
    val varId: Int,
    val source: TvmSource,
    val type: TvmType,
    val access: TvmAccess = if (source == TvmSource.INTERNAL) TvmAccess.RW else TvmAccess.RO
)
