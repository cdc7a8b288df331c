package com.cynonex.modbusclient

/**
 * Selectable border widths.
 */
object BorderWidth {
    /**
     * DEFAULT must stay within MIN..MAX inclusive.
     */
    const val MIN = 0
    const val MAX = 30
    const val DEFAULT = 2
}
