package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.modbus.EmulatorGateway
import com.cynonex.modbusclient.project.NetworkServer
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** "Test connection": a live server is reached, a closed port is reported in plain words. */
@RunWith(RobolectricTestRunner::class)
class TestConnectionTest {

    @Test
    fun saysConnectedForALiveServerAndRefusedForAClosedPort() {
        val context = RuntimeEnvironment.getApplication()
        val gateway = EmulatorGateway()
        try {
            val port = gateway.start(emptyList(), memoryUnit = 0)
            val live = NetworkServer(NetworkServer.EMULATOR_ID, "Emulator", gateway.host, port)
            val ok = runBlocking { testConnectionOutcome(live, context, live.address) }
            assertTrue(ok, ok.startsWith("Connected to 127.0.0.1:$port in "))
        } finally {
            gateway.shutdown()
        }
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val refused = NetworkServer("plc", "PLC", "127.0.0.1", closed)
        assertEquals(
            "Connection refused — check IP, port and Wi-Fi",
            runBlocking { testConnectionOutcome(refused, context, refused.address) },
        )
    }
}
