/*
 * Records a fault kind and instruction index; toString gives e.g. "TYPE at 3", adding ": detail"
 * only when detail is non-empty.
 */
package com.cynonex.modbusclient.logic

data class TvmFault(
    val kind: TvmFaultKind,
    val instructionIndex: Int,
    val detail: String = ""
) {
    override fun toString(): String =
        "$kind at $instructionIndex${if (detail.isEmpty()) "" else ": $detail"}"
}
