package com.cynonex.modbusclient

import com.cynonex.modbusclient.modbus.ModbusTcpClient
import com.cynonex.modbusclient.project.NetworkServer

/** Default client factory: a Modbus TCP client to the server with a 3 s timeout. */
internal object ModbusClientFactory : (NetworkServer, Int, ModbusTcpClient.FrameListener) ->
ModbusTcpClient {
    /**
     * Each call builds a new client; host and port come from the server and the unit id from the
     * caller.
     */
    override fun invoke(server: NetworkServer, unitId: Int, listener: ModbusTcpClient.FrameListener) =
        ModbusTcpClient(
            host = server.host,
            port = server.port,
            timeoutMillis = 3_000,
            unitId = unitId,
            listener = listener,
        )
}
