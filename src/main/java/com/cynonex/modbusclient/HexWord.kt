/*
 * Formats a value as uppercase hex, zero-padded to four digits: 255 gives 0x00FF.
 */
package com.cynonex.modbusclient

internal object HexWord : (Int) -> CharSequence {
    override fun invoke(value: Int) = "0x%04X".format(value)
}
