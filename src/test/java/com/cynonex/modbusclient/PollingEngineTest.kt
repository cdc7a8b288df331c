/*
 * Runs PollingEngine against real loopback sockets: an EmulatorGateway that serves variables over
 * Modbus TCP, and a port that nothing listens on. Each test starts the engine with servers and
 * widgets and then waits on its state flow for a predicate. It checks values, read stamps,
 * counters, write messages, the packet log and the status of each server. The engine's clock is
 * fixed, so a read stamp must equal 5000. After each test the engine stops before its scope is
 * cancelled and the gateway is shut down.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.log.PacketDirection
import com.cynonex.modbusclient.modbus.EmulatorGateway
import com.cynonex.modbusclient.modbus.ModbusTcpClient
import com.cynonex.modbusclient.project.NetworkServer
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The polling engine over real loopback sockets: the emulator and a closed port. */
class PollingEngineTest {

    /**
     * With a SupervisorJob, a child that fails does not cancel the scope's other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gateway = EmulatorGateway()

    /** A fixed monotonic clock: read stamps must come from it, not from the wall clock. */
    private val engine = PollingEngine(scope, Dispatchers.IO, monotonic = { 5_000L })

    @After
    fun tearDown() {
        // The engine stops first, while its scope and the gateway are still up; then the scope is
        // cancelled and the gateway shut down.
        engine.stop()
        scope.cancel()
        gateway.shutdown()
    }

    /** Waits for the state the engine reaches next; the timeout only guards a broken run. */
    private fun await(predicate: (EngineState) -> Boolean): EngineState =
        runBlocking { withTimeout(20_000) { engine.state.first(predicate) } }

    /**
     * Bit types get a bit-entry widget and every other type gets a plain entry.
     */
    private fun widget(id: String, server: String, address: Int, type: DataType = DataType.INT16, unit: Int = 1) =
        WidgetConfig(
            id = id, kind = if (type.isBit) WidgetKind.BIT_ENTRY else WidgetKind.ENTRY, tag = id,
            serverId = server, unitId = unit, registerAddress = address, dataType = type,
        )

    @Test
    fun emulatorValuesReachTheWidgetsAndWritesReachTheBank() {
        // Serves Speed at address 0 with 42 and a Pump coil at address 1 with 1; start returns the
        // port it listens on.
        val port = gateway.start(
            listOf(
                EmulatorVariable("Speed", address = 0, initialValue = "42"),
                EmulatorVariable("Pump", dataType = DataType.COIL, address = 1, initialValue = "1"),
            ),
            memoryUnit = 0,
        )
        val server = NetworkServer(NetworkServer.EMULATOR_ID, "Emulator", gateway.host, port, pollIntervalMs = 50)
        val speed = widget("speed", server.id, 0)
        val pump = widget("pump", server.id, 1, DataType.COIL)
        engine.start(listOf(server), listOf(speed, pump))

        val read = await { it.widgets["speed"]?.value != null && it.widgets["pump"]?.bit != null }
        assertEquals("42", read.widgets["speed"]!!.value)
        // The coil's initial "1" reads as the bit true.
        assertEquals(true, read.widgets["pump"]!!.bit)
        // The stamp is the fixed monotonic 5000.
        assertEquals(5_000L, read.widgets["speed"]!!.lastReadAtMs)
        assertTrue(read.widgets["speed"]!!.successCount > 0)
        assertEquals(server.id, read.servedBy["speed"])

        // A null result means the write was accepted; otherwise the result is the reason for
        // refusing it.
        assertNull(engine.submitWrite(speed, "77"))
        assertNull(engine.submitBitWrite(pump, on = false))
        val wrote = await { it.widgets["speed"]?.value == "77" && it.widgets["pump"]?.bit == false }
        // The value stays a value; the confirmation goes to the write message.
        assertEquals("Wrote 77", wrote.widgets["speed"]!!.writeMessage)
        // The emulator server reports itself as connected and emulated, with a cycle time of 0.
        assertTrue(wrote.servers[server.id]!!.run { connected && emulated && cycleMs == 0L })
        ModbusTcpClient(gateway.host, port).use {
            it.connect()
            // A separate client asks with function 0x03 for the register at address 0 and gets 77,
            // so the write reached the emulator's bank and not only the engine's state.
            assertArrayEquals(intArrayOf(77), it.readRegisters(1, 0x03, 0, 1))
        }
        val rows = engine.packetLog.snapshot()
        // The log must hold both sent and received packets, plus a summary row for the write.
        assertTrue(rows.any { it.direction == PacketDirection.TX } && rows.any { it.direction == PacketDirection.RX })
        assertTrue(rows.any { it.summary.startsWith("speed wrote 77") })

        // Offline suspends the link; back online, reads resume.
        engine.offline = true
        // Going offline sets the status to Suspended at once, with no wait.
        assertEquals("Suspended", engine.state.value.servers[server.id]!!.statusMessage)
        engine.offline = false
        // Takes the count before going online, so the wait below proves that a new read succeeded.
        val before = engine.state.value.widgets["speed"]!!.successCount
        await { it.servers[server.id]!!.connected && it.widgets["speed"]!!.successCount > before }
        assertTrue(engine.packetLog.snapshot().any { it.summary == "ONLINE — requests resumed" })

        // Refused at once: a value the type cannot hold, and any write once stopped.
        assertEquals("Expected 0 or 1", engine.submitWrite(pump, "maybe"))
        engine.stop()
        // Once stopped, every write is refused with the RUN hint.
        assertEquals("Press RUN before writing", engine.submitWrite(speed, "1"))
    }

    @Test
    fun aRefusedConnectionAndAnUnknownEmulatorUnitShowTheirErrors() {
        // Binds port 0 to get a free port and closes it at once, leaving a port that refuses
        // connections.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val port = gateway.start(listOf(EmulatorVariable("Speed")), memoryUnit = 0)
        val refused = NetworkServer("plc", "PLC", "127.0.0.1", closed, pollIntervalMs = 50)
        val emulator = NetworkServer(NetworkServer.EMULATOR_ID, "Emulator", gateway.host, port, pollIntervalMs = 50)
        // The ghost widget asks the emulator for unit 9.
        engine.start(
            listOf(refused, emulator),
            listOf(widget("t", refused.id, 0), widget("ghost", emulator.id, 0, unit = 9)),
        )
        val failed = await { it.servers["plc"]?.isError == true && it.widgets["ghost"]?.error != null }
        assertEquals("Connection refused — check IP, port and Wi-Fi", failed.servers["plc"]!!.statusMessage)
        assertFalse(failed.servers["plc"]!!.connected)
        assertTrue(failed.widgets["ghost"]!!.error!!.startsWith("The emulator has no variable on slave 9."))
        // faultsOn lists only the emulator's failing widget, keyed by id; the widget on the
        // refused server is not part of it.
        assertEquals(mapOf("ghost" to failed.widgets["ghost"]!!.error), failed.faultsOn(emulator.id))
    }
}
