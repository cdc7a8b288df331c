package com.cynonex.modbusclient.modbus

import java.net.Socket

/**
 * Serves one accepted connection by handing the socket to [EmulatorGateway.serve].
 */
internal class ServeSocketTask(
    private val gateway: EmulatorGateway,
    private val socket: Socket,
) : () -> Unit {
    override fun invoke() {
        // Runs on whatever thread invokes this task.
        gateway.serve(socket)
    }
}
