package com.cynonex.modbusclient

import com.cynonex.modbusclient.modbus.ModbusTcpClient
import com.cynonex.modbusclient.project.NetworkServer

/** Default client factory: a Modbus TCP client to the server with a 3 s connect timeout. */
internal object ModbusClientFactory : (NetworkServer, Int, ModbusTcpClient.FrameListener?) ->
ModbusTcpClient {
    /**
     * Each call builds a new client; host and port come from the server and the response timeout
     * from the caller.
     */
    override fun invoke(server: NetworkServer, timeoutMs: Int, listener: ModbusTcpClient.FrameListener?) =
        ModbusTcpClient(
            host = server.host,
            port = server.port,
            connectTimeoutMs = 3_000,
            responseTimeoutMs = timeoutMs,
            frameListener = listener,
        )
}
