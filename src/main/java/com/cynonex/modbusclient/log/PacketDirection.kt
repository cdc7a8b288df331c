/*
 * Marks each packet-log record as transmitted, received, an error or informational.
 */
package com.cynonex.modbusclient.log

enum class PacketDirection {
    TX,
    RX,
    ERROR,
    INFO
}
