package com.cynonex.modbusclient.modbus

/** A frame that does not conform to Modbus TCP/IP framing rules. */
class ModbusProtocolException(message: String) : Exception(message)
