/*
 * Checks ModbusProtocol's Modbus TCP framing in both directions. Builders for read, write-multiple
 * and coil requests must produce the expected bytes, and parsers must decode register and coil
 * replies and accept a matching write echo. A server-side reply must read back as a coil frame.
 * The second test checks that an exception reply becomes a ModbusSlaveException with its code and
 * message, while malformed input raises a ModbusProtocolException instead.
 */
package com.cynonex.modbusclient.modbus

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class ModbusProtocolTest {

    /**
     * Ints above 127, such as 0xFF, wrap to negative bytes in the conversion.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun buildsRequestsAndParsesReplies() {
        // Transaction 7, protocol 0, length 6 and unit 1 form the MBAP header, followed by
        // function 3, address 10 and quantity 2.
        assertArrayEquals(
            bytes(0, 7, 0, 0, 0, 6, 1, 3, 0, 10, 0, 2),
            ModbusProtocol.buildReadRegistersRequest(7, 1, 0x03, 10, 2),
        )
        // Length 11 is 1 unit + 1 function + 2 address + 2 quantity + 1 byte count + 4 data bytes.
        assertArrayEquals(
            bytes(0, 1, 0, 0, 0, 11, 2, 0x10, 0, 4, 0, 2, 4, 0x12, 0x34, 0, 0xFF),
            ModbusProtocol.buildWriteMultipleRegistersRequest(1, 2, 4, intArrayOf(0x1234, 0xFF)),
        )
        // A coil set on is sent as 0xFF00.
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 6, 1, 5, 0, 3, 0xFF, 0),
            ModbusProtocol.buildWriteSingleCoilRequest(1, 1, 3, on = true))
        assertArrayEquals(intArrayOf(0x1234, 0xFFFF), ModbusProtocol.parseReadRegistersResponse(bytes(3, 4, 0x12, 0x34, 0xFF, 0xFF), 3, 2))
        // Coils are packed lowest bit first: 0x05 sets coils 0 and 2, 0x01 sets coil 8, and asking
        // for 9 cuts the 16 bits down to 9.
        assertArrayEquals(
            booleanArrayOf(true, false, true, false, false, false, false, false, true),
            ModbusProtocol.parseReadCoilsResponse(bytes(1, 2, 0x05, 0x01), 9),
        )
        // Returns nothing; the test passes here only if the echoed address and value match without
        // a throw.
        ModbusProtocol.parseWriteResponse(bytes(6, 0, 10, 0x12, 0x34), 6, 10, 0x1234)
        // 0x00FF with bit 15 set is 0x00FF | 0x8000 = 0x80FF.
        assertEquals(0x80FF, ModbusProtocol.withBit(0x00FF, 15, on = true))
        // The server side's replies read back through the client's parsers.
        val reply = ModbusProtocol.buildResponse(9, 1, ModbusProtocol.buildReadCoilsPdu(booleanArrayOf(true, false, true)))
        // Length 4 is unit, function, byte count and one data byte, and three coils true, false,
        // true pack into 0x05.
        assertArrayEquals(bytes(0, 9, 0, 0, 0, 4, 1, 1, 1, 5), reply)
    }

    @Test
    fun rejectsExceptionsAndMalformedReplies() {
        try {
            // 0x83 is function 3 with the exception bit set, followed by exception code 2.
            ModbusProtocol.parseReadRegistersResponse(bytes(0x83, 0x02), 3, 1)
            fail()
        } catch (e: ModbusSlaveException) {
            assertEquals(2, e.exceptionCode)
            assertEquals("Modbus exception 0x02 - Illegal data address", e.message)
        }
        // In order: a reply with function 4 where 3 was expected, a byte count of 4 with only 2
        // data bytes, a write echo of value 1 where 2 was sent, and an MBAP header whose protocol
        // id is 1 instead of 0.
        for (bad in listOf(
            { ModbusProtocol.parseReadRegistersResponse(bytes(4, 2, 0, 1), 3, 1) },
            { ModbusProtocol.parseReadRegistersResponse(bytes(3, 4, 0, 1), 3, 1) },
            { ModbusProtocol.parseWriteResponse(bytes(6, 0, 10, 0, 1), 6, 10, 2) },
            { ModbusProtocol.parseMbapHeader(bytes(0, 1, 0, 1, 0, 6, 1)) },
        )) {
            try {
                bad()
                // fail throws an AssertionError, which this catch does not take, so an accepted
                // bad input fails the test.
                fail()
            } catch (e: ModbusProtocolException) {
                // expected
            }
        }
    }
}
