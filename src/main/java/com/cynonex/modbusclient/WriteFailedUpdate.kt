/*
 * Records a slave's exception reply to a write: counts one error, flags failure, shows the
 * exception message.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.modbus.ModbusSlaveException

internal class WriteFailedUpdate(private val e: ModbusSlaveException) : (WidgetState) -> WidgetState {
    override fun invoke(state: WidgetState) = state.copy(
        errorCount = state.errorCount + 1,
        writeMessage = e.message,
        writeFailed = true,
    )
}
