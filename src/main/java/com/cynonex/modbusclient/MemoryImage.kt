/*
 * Reads register and coil values from fixed maps, treating any unmapped address as 0 or off.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.modbus.ModbusProtocol

/** An immutable snapshot of register and coil values, keyed by address. */
class MemoryImage(
    private val registers: Map<Int, Int>,
    private val coils: Map<Int, Boolean>,
) {
    fun register(address: Int): Int = registers[address] ?: 0

    /**
     * For example, registers(10, 3) returns the values at 10, 11 and 12, and a count of zero gives
     * an empty list.
     */
    fun registers(address: Int, count: Int): List<Int> =
        List(count) { register(address + it) }

    fun coil(address: Int): Boolean = coils[address] == true

    fun bit(address: Int, bitIndex: Int): Boolean =
        ModbusProtocol.bitOf(register(address), bitIndex)

    companion object {
        val EMPTY = MemoryImage(emptyMap(), emptyMap())
    }
}
