/*
 * Ties a probe id to an instruction index, with kind defaulting to TOP.
 */
package com.cynonex.modbusclient.logic

data class TvmProbe(
    val probeId: Int,
    val instructionIndex: Int,
    val kind: Kind = Kind.TOP,
) {
    enum class Kind { TOP, EXECUTED }
}
