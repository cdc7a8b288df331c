package com.cynonex.modbusclient.modbus

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.jvm.internal.Ref

/**
 * Opens the gateway's server socket on the IPv4 loopback, falling back to the default loopback
 * address, and stores the result in [opened].
 */
internal class BindWorker(
    private val opened: Ref.ObjectRef<ServerSocket?>,
    private val gateway: EmulatorGateway,
) : () -> Unit {
    override fun invoke() {
        // The default loopback is tried only when the IPv4 attempt returns null; if both return
        // null, opened holds null.
        opened.element = gateway.openOn(gateway.ipv4Loopback()) ?: gateway.openOn(InetAddress.getLoopbackAddress())
    }
}
