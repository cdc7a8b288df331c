package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.MemoryImage
import com.cynonex.modbusclient.MemoryWrite

/**
 * Reads/writes the logic engine's "internal" tags against a live [MemoryImage].
 */
object InternalStore {
    /** Reads an internal tag's current value, or null if it has no address. */
    fun read(memory: MemoryImage, tag: LogicTag): TvmValue? {
        // Without an address nothing is read, so callers get null rather than a value.
        val point = tag.point ?: return null
        val dataType: DataType = tag.dataType
        // Coils are checked before bit-indexed types, so a coil never goes through the bit path.
        return when {
            dataType.isCoil -> TvmValue.bool(memory.coil(point.address))
            // A missing bit index reads bit 0.
            dataType.needsBitIndex ->
                TvmValue.bool(memory.bit(point.address, point.bit ?: 0))
            else -> LogicRegisters.decode(
                dataType,
                memory.registers(point.address, maxOf(1, dataType.registerCount)),
            )
        }
    }

    /**
     * Builds a write command for an internal tag, or null if it has no address.
     * Numeric encoding goes through [LogicRegisters.encode].
     */
    fun write(tag: LogicTag, value: TvmValue): MemoryWrite? {
        val point = tag.point ?: return null
        // A missing bit index targets bit 0, matching what read uses.
        return MemoryWrite.of(
            tag.dataType,
            point.address,
            point.bit ?: 0,
            LogicRegisters.encode(tag.dataType, value),
        )
    }
}
