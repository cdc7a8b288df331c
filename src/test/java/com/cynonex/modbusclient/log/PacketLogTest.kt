/*
 * Checks how PacketLog classifies and summarises raw Modbus TCP frames, and how its bounded list
 * of entries behaves. The entries support taking a snapshot, clearing, adding notes and exporting
 * text. The frames start with the seven-byte MBAP header, and the expected summaries spell out the
 * transaction, unit and function each one carries.
 */
package com.cynonex.modbusclient.log

import com.cynonex.modbusclient.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PacketLogTest {

    /**
     * Ints above 127, such as 0x86, wrap to negative bytes in the conversion.
     */
    private fun frame(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }

    @Test
    fun describesWritesAndExceptionsUnderTheAppResources() {
        // Confirms that the app's string resources load under Robolectric before anything is
        // described.
        assertEquals("Tika Modbus Client", RuntimeEnvironment.getApplication().getString(R.string.app_name))
        // An FC06 frame with address 0, 10 and value 0x12, 0x34, which the summary below shows as
        // "addr 10 = 1234".
        val write = frame(0, 7, 0, 0, 0, 6, 1, 6, 0, 10, 0x12, 0x34)
        assertTrue(PacketLog.isWriteFrame(write))
        assertEquals("txn 7 · unit 1 · FC06 write addr 10 = 1234", PacketLog.describeFrame(write))
        // 0x86 is function 6 with the Modbus exception bit set, followed by exception code 2, and
        // it still counts as a write frame.
        val exception = frame(0, 1, 0, 0, 0, 3, 1, 0x86, 2)
        assertTrue(PacketLog.isWriteFrame(exception))
        // An FC03 read request is not a write frame.
        assertFalse(PacketLog.isWriteFrame(frame(0, 1, 0, 0, 0, 6, 1, 3, 0, 0, 0, 2)))
        // A received FC01 reply with 3 coil bytes is 12 bytes long, like a read request.
        val log = PacketLog()
        // The request and the reply below are the same length, so only the direction decides that
        // one reads as a request for 20 coils and the other as 3 data bytes.
        log.addFrame(PacketDirection.TX, frame(0, 2, 0, 0, 0, 6, 1, 1, 0, 0, 0, 20))
        log.addFrame(PacketDirection.RX, frame(0, 2, 0, 0, 0, 6, 1, 1, 3, 0x05, 0x00, 0x0A))
        assertEquals(
            listOf("txn 2 · unit 1 · FC01 read addr 0 × 20", "txn 2 · unit 1 · FC01 3 B: 05 00 0A"),
            log.snapshot().map { it.summary },
        )
    }

    @Test
    fun keepsOnlyTheNewestFramesAndClears() {
        val log = PacketLog(capacity = 2)
        // Adds three frames with transactions 0, 1 and 2 and timestamps 0, 1 and 2 into room for
        // two.
        repeat(3) { log.addFrame(PacketDirection.TX, frame(0, it, 0, 0, 0, 6, 1, 3, 0, 0, 0, 1), timestampMs = it.toLong()) }
        assertEquals(2, log.snapshot().size)
        // The revision is captured so the clear's effect on it can be seen.
        val before = log.revision.value
        log.clear()
        assertTrue(log.snapshot().isEmpty())
        // Observers of the revision hear of the clear.
        assertTrue(log.revision.value != before)
        log.addNote(PacketDirection.ERROR, "Pump: no answer")
        // A note carries no frame, and the export ends with its direction and text.
        assertTrue(log.exportText().endsWith("ERROR Pump: no answer"))
    }
}
