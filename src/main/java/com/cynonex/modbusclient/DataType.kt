/*
 * Lists the register encodings a tag can use, with how many registers each reads and whether it is
 * a bit. It also gives the keyboard input type for entering values and looks up stored labels or
 * names.
 */
package com.cynonex.modbusclient

import android.text.InputType

enum class DataType(
    val label: String,
    val registerCount: Int,

    val isVariableLength: Boolean = false,

    val isBit: Boolean = false
) {
    NONE("None", 1),
    COIL("Coil (bool)", 1, isBit = true),
    BIT_IN_REGISTER("Bit in register", 1, isBit = true),

    UINT16("UInt16 (Unsigned)", 1),
    INT16("Int16 (Signed)", 1),
    UINT32("UInt32 (Unsigned)", 2),
    INT32("Int32", 2),
    INT32_LE("Int32 Little Endian", 2),
    FLOAT("Float", 2),
    FLOAT_SWAPPED("Float Swapped", 2),
    HEX16("Hex16", 1),
    HEX32("Hex32", 2),
    BINARY("Binary", 1),
    TEXT_ASCII("Text ASCII", 1, isVariableLength = true);

    val needsBitIndex: Boolean get() = this == BIT_IN_REGISTER
    val isCoil: Boolean get() = this == COIL

    /**
     * Text and NONE are excluded because they yield no number to chart.
     */
    val isPlottable: Boolean
        get() = this != TEXT_ASCII && this != NONE

    /**
     * Signed integers accept a minus sign, floats accept a sign and a decimal point, and the bit
     * types accept plain digits. Hex, binary, text and NONE get a text keyboard without
     * suggestions.
     */
    val displayInputType: Int
        get() = when (this) {
            COIL, BIT_IN_REGISTER -> InputType.TYPE_CLASS_NUMBER
            INT16, INT32, INT32_LE -> InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_SIGNED
            UINT16, UINT32 -> InputType.TYPE_CLASS_NUMBER
            FLOAT, FLOAT_SWAPPED -> InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or
                    InputType.TYPE_NUMBER_FLAG_SIGNED
            else -> InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }

    companion object {
        /**
         * This list is rebuilt on each access and currently holds COIL and BIT_IN_REGISTER.
         */
        val BIT_TYPES: List<DataType> get() = entries.filter { it.isBit }

        /**
         * An unknown or stale label falls back to INT16, as does an unknown or null name below.
         */
        fun fromLabel(label: String): DataType =
            entries.firstOrNull { it.label == label } ?: INT16

        fun fromNameOrDefault(name: String?): DataType =
            entries.firstOrNull { it.name == name } ?: INT16
    }
}
