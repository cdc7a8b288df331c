package com.cynonex.modbusclient.modbus

/** The slave answered with a Modbus exception response instead of data. */
class ModbusSlaveException(
    val exceptionCode: Int,
) : Exception("Modbus exception 0x%02X - %s".format(exceptionCode, ModbusProtocol.exceptionCodeName(exceptionCode)))
