package com.cynonex.modbusclient.modbus

import java.io.IOException

/** No reply within the response timeout. */
class ModbusTimeoutException(message: String) : IOException(message)
