package com.cynonex.modbusclient

/** A write to a coil, to register words, or to a single register bit. */
sealed interface MemoryWrite {
    data class Coil(val address: Int, val on: Boolean) : MemoryWrite
    data class Words(val address: Int, val words: List<Int>) : MemoryWrite
    data class Bit(val address: Int, val bitIndex: Int, val on: Boolean) : MemoryWrite

    companion object {
        /** Build a write from a data type and the words to write. */
        fun of(
            dataType: DataType,
            address: Int,
            bitIndex: Int,
            words: IntArray,
        ): MemoryWrite {
            // Coil and bit writes use only the first word; an empty array means off.
            val on = (words.firstOrNull() ?: 0) != 0
            // Coil is checked before bit index; word writes keep the low 16 bits, so -1 becomes
            // 65535.
            return when {
                dataType.isCoil -> Coil(address, on)
                dataType.needsBitIndex -> Bit(address, bitIndex, on)
                else -> Words(address, words.map { it and 0xFFFF })
            }
        }
    }
}
