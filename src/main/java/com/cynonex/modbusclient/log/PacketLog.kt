package com.cynonex.modbusclient.log

import com.cynonex.modbusclient.modbus.ModbusProtocol
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ring-buffer trace of raw Modbus frames, each decoded to a readable summary.
 * Oldest entries are dropped once [capacity] is exceeded.
 */
class PacketLog(private val capacity: Int = 1000) {

    /**
     * All access to entries and droppedCount holds this deque's monitor. A negative capacity
     * throws here.
     */
    private val entries = ArrayDeque<PacketRecord>(capacity)
    /**
     * Not reset by clear(), so sequence numbers stay unique across clears.
     */
    private var sequence = 0L
    private var droppedCount = 0L

    private val _revision = MutableStateFlow(0L)

    /** Set to the latest sequence number on every add/clear. */
    val revision: StateFlow<Long> = _revision.asStateFlow()

    val dropped: Long get() = synchronized(entries) { droppedCount }

    /** Log a raw frame, decoding its function / address / values. */
    fun addFrame(direction: PacketDirection, bytes: ByteArray, timestampMs: Long = System.currentTimeMillis()) =
        add(direction, toHex(bytes), describeFrame(bytes, direction), timestampMs, isWriteFrame(bytes))

    /** Log a note with no raw bytes. */
    fun addNote(direction: PacketDirection, summary: String, timestampMs: Long = System.currentTimeMillis()) =
        // Notes are always notable.
        add(direction, "", summary, timestampMs, notable = true)

    private fun add(direction: PacketDirection, hex: String, summary: String, timestampMs: Long, notable: Boolean) {
        synchronized(entries) {
            // Post-increment: the first record gets 0, so after n adds (and no clear) sequence and
            // revision both equal n.
            entries.addLast(PacketRecord(sequence++, timestampMs, direction, hex, summary, notable))
            // With capacity 1000 the 1001st add evicts the oldest record and dropped becomes 1.
            while (entries.size > capacity) {
                entries.removeFirst()
                droppedCount++
            }
            _revision.value = sequence
        }
    }

    fun snapshot(): List<PacketRecord> = synchronized(entries) { entries.toList() }

    fun clear() {
        synchronized(entries) {
            entries.clear()
            droppedCount = 0L
            _revision.value = ++sequence
        }
    }

    /** Plain-text dump of the log, one line per record. */
    fun exportText(): String = snapshot().joinToString("\n") { record ->
        buildString {
            append(PacketTime.format(record.timestampMs)).append("  ")
                .append(record.direction.name.padEnd(5)).append(' ').append(record.summary)
            if (record.hex.isNotEmpty()) append("   [").append(record.hex).append(']')
        }
    }

    companion object {
        private val WRITE_FUNCTION_CODES = setOf(5, 6, 16) // FC05 write coil, FC06 write one, FC16 write many

        /**
         * Masking stops sign extension: byte -1 prints FF, not FFFFFFFF.
         */
        fun toHex(bytes: ByteArray): String =
            bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

        /** True for frames whose function code (exception bit masked off) is FC05/06/16. */
        fun isWriteFrame(bytes: ByteArray): Boolean {
            // Modbus TCP puts a 7-byte MBAP header first, so the function code sits at index 7.
            if (bytes.size < 8) return false
            // Clearing bit 0x80 also counts exception replies to writes, e.g. 0x86 as FC06.
            return (bytes[7].toInt() and 0x7F) in WRITE_FUNCTION_CODES
        }

        /**
         * [direction] tells a 12-byte FC01 reply (3 coil bytes) from a read request of the same
         * length; without it, 12 bytes read as a request.
         */
        fun describeFrame(bytes: ByteArray, direction: PacketDirection? = null): String {
            if (bytes.size < 8) return "short frame (${bytes.size} B)"
            val txn = ModbusProtocol.readUInt16(bytes, 0)
            val unitId = bytes[6].toInt() and 0xFF
            val rawFn = bytes[7].toInt() and 0xFF
            val prefix = "txn $txn · unit $unitId · "
            if (rawFn and 0x80 != 0) {
                val exception = if (bytes.size > 8) bytes[8].toInt() and 0xFF else -1
                // Locale.US keeps digits ASCII in any default locale; a missing exception byte
                // shows as -1.
                return prefix + "FC%02d exception 0x%02X %s".format(Locale.US, rawFn and 0x7F, exception, ModbusProtocol.exceptionCodeName(exception))
            }
            return when (rawFn) {
                6 -> if (bytes.size >= 12) {
                    val addr = ModbusProtocol.readUInt16(bytes, 8)
                    val value = ModbusProtocol.readUInt16(bytes, 10)
                    prefix + "FC06 write addr %d = %04X".format(Locale.US, addr, value)
                } else {
                    prefix + "FC06 (short)"
                }

                5 -> if (bytes.size >= 12) {
                    val addr = ModbusProtocol.readUInt16(bytes, 8)
                    val coil = ModbusProtocol.readUInt16(bytes, 10)
                    // Only 0xFF00 means on; every other value shows 0.
                    prefix + "FC05 write addr %d = %d".format(Locale.US, addr, if (coil == 0xFF00) 1 else 0)
                } else {
                    prefix + "FC05 (short)"
                }

                16 -> if (bytes.size >= 12) {
                    val address = ModbusProtocol.readUInt16(bytes, 8)
                    val count = ModbusProtocol.readUInt16(bytes, 10)
                    // A 12-byte FC16 frame carries only address and count; longer ones add a byte
                    // count at 12 and values from 13.
                    if (bytes.size == 12) {
                        prefix + "FC16 wrote addr %d × %d".format(Locale.US, address, count)
                    } else {
                        // Value i spans bytes 13+2i and 14+2i; truncated values are skipped, e.g.
                        // 16 bytes with count 2 shows one.
                        val values = (0 until count)
                            .takeWhile { it * 2 + 14 < bytes.size }
                            .mapIndexed { index, _ -> "%04X".format(ModbusProtocol.readUInt16(bytes, 13 + index * 2)) }
                        prefix + "FC16 write addr %d × %d: %s".format(Locale.US, address, count, values.joinToString(" "))
                    }
                } else {
                    prefix + "FC16 (short)"
                }

                // Exactly 12 bytes not received reads as a request (address, count); otherwise a
                // byte count at 8 precedes the coil bytes.
                1 -> if (bytes.size == 12 && direction != PacketDirection.RX) {
                    val addr = ModbusProtocol.readUInt16(bytes, 8)
                    val count = ModbusProtocol.readUInt16(bytes, 10)
                    prefix + "FC01 read addr %d × %d".format(Locale.US, addr, count)
                } else if (bytes.size >= 9) {
                    val byteCount = bytes[8].toInt() and 0xFF
                    val values = (0 until byteCount)
                        .takeWhile { 9 + it < bytes.size }
                        .map { bytes[9 + it].toInt() and 0xFF }
                        .joinToString(" ") { "%02X".format(it) }
                    prefix + "FC01 $byteCount B: $values"
                } else {
                    prefix + "FC01"
                }

                else -> if (bytes.size == 12) {
                    val address = ModbusProtocol.readUInt16(bytes, 8)
                    val count = ModbusProtocol.readUInt16(bytes, 10)
                    prefix + "FC%02d read addr %d × %d".format(Locale.US, rawFn, address, count)
                } else if (bytes.size >= 9) {
                    // Two bytes per register follow the byte count at 8; e.g. byte count 4 in a
                    // 13-byte frame gives 2 registers.
                    val count = (bytes[8].toInt() and 0xFF) / 2
                    val values = (0 until count)
                        .takeWhile { it * 2 + 10 < bytes.size }
                        .mapIndexed { index, _ -> "%04X".format(ModbusProtocol.readUInt16(bytes, 9 + index * 2)) }
                    prefix + "FC%02d %d reg: %s".format(Locale.US, rawFn, count, values.joinToString(" "))
                } else {
                    prefix + "FC%02d".format(Locale.US, rawFn)
                }
            }
        }
    }
}
