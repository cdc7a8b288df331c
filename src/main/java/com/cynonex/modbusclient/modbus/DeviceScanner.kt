package com.cynonex.modbusclient.modbus

/**
 * Probes each Unit ID in a range with one read and reports whether a device answers.
 *
 * A slave counts as **found** when it returns data, and also when it answers with a normal
 * Modbus exception (an illegal address, say) — both prove a live device is behind that ID. Only
 * a connection failure or the gateway saying "nobody home" (0x0A / 0x0B) counts as a miss.
 *
 * The probe client is rebuilt by a factory when a per-ID connection failure drops the socket,
 * and is closed when the scan ends.
 */
class DeviceScanner(private val clientFactory: () -> ModbusTcpClient) {

    data class Result(val slaveId: Int, val found: Boolean, val detail: String)

    fun interface Cancellation {
        fun cancelled(): Boolean
    }

    fun scan(
        from: Int,
        to: Int,
        address: Int,
        functionCode: Int,
        cancellation: Cancellation = Cancellation { false },
        onResult: (Result) -> Unit,
    ): List<Result> {
        val results = mutableListOf<Result>()
        var client = clientFactory()
        client.connect()
        try {
            // The range is inclusive of both ends; if from is greater than to, no ID is probed and
            // an empty list is returned.
            for (slaveId in from..to) {
                // Cancellation is checked only between IDs, so a probe already in flight finishes,
                // and the results gathered so far are returned.
                if (cancellation.cancelled()) break
                if (!client.isConnected) {
                    // The previous probe closed a dead socket; open a fresh connection.
                    closeQuietly(client)
                    client = try {
                        clientFactory().also { it.connect() }
                    } catch (e: Exception) {
                        val result = Result(slaveId, found = false, detail = NetworkErrors.describe(e))
                        results += result
                        onResult(result)
                        // A failed reconnect is recorded as a miss for this ID and ends the scan;
                        // later IDs are not probed.
                        break
                    }
                }

                val result = probe(client, slaveId, address, functionCode)
                results += result
                onResult(result)
            }
        } finally {
            // This closes whichever client is current, including one rebuilt inside the loop.
            closeQuietly(client)
        }
        return results
    }

    private fun probe(client: ModbusTcpClient, slaveId: Int, address: Int, functionCode: Int): Result =
        try {
            val detail = if (functionCode == 1) {
                if (client.readCoils(slaveId, address, 1)[0]) "1" else "0"
            } else {
                // Each register is shown as four hex digits, for example 258 becomes "0x0102".
                client.readRegisters(slaveId, functionCode, address, 1)
                    .joinToString(" ") { "0x%04X".format(it) }
            }
            Result(slaveId, found = true, detail = detail)
        } catch (e: ModbusSlaveException) {
            // Codes 10 and 11 come from a gateway, not a slave, so they count as a miss.
            val nobodyHome = e.exceptionCode == GATEWAY_PATH_UNAVAILABLE ||
                e.exceptionCode == GATEWAY_TARGET_NO_RESPONSE
            Result(slaveId, found = !nobodyHome, detail = e.message ?: "Modbus exception")
        } catch (e: Exception) {
            // A timeout or lost link is a miss; the socket is closed so the next ID reconnects.
            closeQuietly(client)
            Result(slaveId, found = false, detail = NetworkErrors.describe(e))
        }

    private fun closeQuietly(client: ModbusTcpClient) {
        runCatching { client.close() }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 500
        const val MIN_TIMEOUT_MS = 100
        const val MAX_TIMEOUT_MS = 5_000

        const val GATEWAY_PATH_UNAVAILABLE = 10
        const val GATEWAY_TARGET_NO_RESPONSE = 11
    }
}
