package com.cynonex.modbusclient.logic

/**
 * Keeps the low 32 bits of a Long, giving unsigned 32-bit wraparound.
 */
private const val MASK_32 = 0xFFFFFFFFL
