/*
 * Maps exceptions from connecting and from Modbus calls to short messages a user can act on.
 */
package com.cynonex.modbusclient.modbus

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Turns a raised exception into text a user can act on.
 */
object NetworkErrors {
    /**
     * Branch order matters: ModbusTimeoutException and the socket exceptions are all IOExceptions,
     * so they must precede the IOException branch. Anything else falls back to its message, then
     * its class name.
     */
    fun describe(e: Exception): String = when (e) {
        is ModbusTimeoutException -> "Timeout — no reply from that slave"
        is SocketTimeoutException -> "Timeout — no reply from gateway"
        is ConnectException -> "Connection refused — check IP, port and Wi-Fi"
        is NoRouteToHostException -> "No route to host — is the phone on the gateway's Wi-Fi?"
        is UnknownHostException -> "Unknown host"
        is IOException -> e.message ?: "Network error"
        else -> e.message ?: e.javaClass.simpleName
    }
}
