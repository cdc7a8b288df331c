/*
 * Enumerates the ten fault categories a TvmFault can report.
 */
package com.cynonex.modbusclient.logic

enum class TvmFaultKind {
    TYPE,
    RANGE,
    MATH,
    DIV_ZERO,
    STACK_OVERFLOW,
    STACK_UNDERFLOW,
    BAD_OPCODE,
    BAD_JUMP,
    BAD_VARIABLE,
    NO_END
}
