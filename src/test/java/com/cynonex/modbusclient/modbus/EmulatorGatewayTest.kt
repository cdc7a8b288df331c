/*
 * Starts EmulatorGateway on a loopback port with three variables on unit 1 and talks to it with
 * ModbusTcpClient over a real socket. The tests cover reads with functions 3 and 4 and coil reads,
 * then single, multiple and coil writes, each read back afterwards. A unit with no variable gets
 * an exception reply, and DeviceScanner finds only unit 1. A memory unit set by reseed is shared
 * between socket reads and readMemory, and after shutdown new connections are refused.
 */
package com.cynonex.modbusclient.modbus

import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.EmulatorVariable
import com.cynonex.modbusclient.MemoryWrite
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The emulator's own Modbus TCP slave, reached over a real loopback socket by the app's client. */
class EmulatorGatewayTest {

    private val gateway = EmulatorGateway()

    /**
     * Speed −5 is 0xFFFB at address 0; Total 70000 = 1 × 65536 + 4464 fills addresses 1 and 2 high
     * word first; Pump is coil 2.
     */
    private val variables = listOf(
        EmulatorVariable("Speed", unitId = 1, dataType = DataType.INT16, address = 0, initialValue = "-5"),
        EmulatorVariable("Total", unitId = 1, dataType = DataType.UINT32, address = 1, initialValue = "70000"),
        EmulatorVariable("Pump", unitId = 1, dataType = DataType.COIL, address = 2, initialValue = "1"),
    )

    @After
    fun shutDown() = gateway.shutdown()

    /**
     * The client connects at once, and callers close it through use.
     */
    private fun client(port: Int) = ModbusTcpClient(gateway.host, port).also { it.connect() }

    @Test
    fun servesReadsAndWritesFromTheBankOnLoopback() {
        // The returned port is a real nonzero port, and the gateway listens on 127.0.0.1.
        val port = gateway.start(variables, memoryUnit = 0)
        assertNotEquals(0, port)
        assertEquals("127.0.0.1", gateway.host)
        // A second start keeps the open gateway.
        assertEquals(port, gateway.start(variables, memoryUnit = 0))
        client(port).use { c ->
            assertArrayEquals(intArrayOf(0xFFFB, 1, 4464), c.readRegisters(1, 0x03, 0, 3))
            // Function 4 reads the same bank as function 3, so address 0 gives the same 0xFFFB.
            assertArrayEquals(intArrayOf(0xFFFB), c.readRegisters(1, 0x04, 0, 1))
            // Only coil 2, the Pump set to "1", reads true.
            assertArrayEquals(booleanArrayOf(false, false, true, false), c.readCoils(1, 0, 4))

            c.writeSingleRegister(1, 0, 1234)
            c.writeMultipleRegisters(1, 5, intArrayOf(7, 8, 9))
            c.writeSingleCoil(1, 2, false)
            // Each write is read back through the same connection.
            assertArrayEquals(intArrayOf(1234), c.readRegisters(1, 0x03, 0, 1))
            assertArrayEquals(intArrayOf(7, 8, 9), c.readRegisters(1, 0x03, 5, 3))
            assertArrayEquals(booleanArrayOf(false), c.readCoils(1, 2, 1))
        }
    }

    @Test
    fun answersExceptionElevenForAUnitItDoesNotHold() {
        val port = gateway.start(variables, memoryUnit = 0)
        client(port).use { c ->
            try {
                // Only unit 1 holds variables, so unit 9 draws an exception reply.
                c.readRegisters(9, 0x03, 0, 1)
                fail("unit 9 holds no variable")
            } catch (e: ModbusSlaveException) {
                // 0x0B is the Modbus exception for a gateway target device that failed to respond.
                assertEquals(0x0B, e.exceptionCode)
            }
            // The connection stays usable after an exception reply.
            assertArrayEquals(intArrayOf(0xFFFB), c.readRegisters(1, 0x03, 0, 1))
        }
        // The unit scan finds the unit the emulator holds and counts the others as misses.
        val scan = DeviceScanner { ModbusTcpClient(gateway.host, port) }.scan(1, 2, address = 0, functionCode = 3) {}
        // Unit 1 is found and unit 2 is counted as a miss.
        assertEquals(listOf(1 to true, 2 to false), scan.map { it.slaveId to it.found })
        // The found unit's detail shows the register read at address 0 as hex.
        assertEquals("0xFFFB", scan[0].detail)
        // The memory unit is held even with no variable on it, and its image is shared.
        gateway.reseed(variables, memoryUnit = 5)
        gateway.writeMemory(listOf(MemoryWrite.Words(3, listOf(42))))
        // The word written into memory is read through the socket on unit 5, and readMemory sees
        // the same 42.
        client(port).use { c -> assertArrayEquals(intArrayOf(42), c.readRegisters(5, 0x03, 3, 1)) }
        assertEquals(42, gateway.readMemory()!!.register(3))
        gateway.shutdown()
        try {
            // Connecting after shutdown must fail; ConnectException is the IOException that a
            // refused connection raises.
            client(port)
            fail("a shut gateway accepts nothing")
        } catch (e: java.io.IOException) {
            assertTrue(e is java.net.ConnectException)
        }
    }
}
