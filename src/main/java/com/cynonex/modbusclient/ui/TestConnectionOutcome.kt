/*
 * Tests one server by connecting and then closing the client at once. The result is turned into a
 * message for display.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.modbus.ModbusTcpClient
import com.cynonex.modbusclient.modbus.NetworkErrors
import com.cynonex.modbusclient.project.NetworkServer

/**
 * Opens a real Modbus/TCP connection and reports what happened, in plain
 * words.
 */
internal suspend fun testConnectionOutcome(
    server: NetworkServer,
    context: Context,
    target: String,
): String {
    // The start time is taken before the client is built, so the reported time covers building,
    // connecting and closing.
    val started = System.currentTimeMillis()
    return try {
        // use closes the client whether or not connect throws.
        ModbusTcpClient(host = server.host, port = server.port, connectTimeoutMs = ManagerSheets.TEST_TIMEOUT_MS).use {
            it.connect()
        }
        // If the start is 1000 ms and the end is 1180 ms, the message reports 180 ms along with
        // the target.
        context.getString(
            R.string.test_ok,
            target,
            System.currentTimeMillis() - started,
        )
    } catch (e: Exception) {
        // Any Exception is turned into text by NetworkErrors.describe instead of being thrown.
        NetworkErrors.describe(e)
    }
}
