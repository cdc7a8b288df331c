package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.WidgetConfig

/**
 * One place in a device's memory: the server ([gatewayId]) and slave [unit], the
 * Modbus table ([function], the read code of that table: 1 coils, 2 discrete inputs,
 * 3 holding registers, 4 input registers), the [address] and the [count] of registers
 * it spans, and the [bit] inside the register for a bit-in-register value.
 */
data class LogicPoint(
    val gatewayId: String,
    val unit: Int,
    val function: Int,
    val address: Int,
    val count: Int = 1,
    val bit: Int? = null,
) {
    /** The slave this point sits on, or null when the point names no server. */
    val device: String? get() = gatewayId.takeIf { it.isNotEmpty() }?.let { "$it/$unit" }

    /**
     * Whether a write to one point changes the other: same slave and table, registers
     * that share an address, and, when both name a bit of the register, the same bit.
     */
    fun overlaps(other: LogicPoint): Boolean {
        if (gatewayId != other.gatewayId || unit != other.unit || function != other.function) return false
        val apart = address + count <= other.address || other.address + other.count <= address
        if (apart) return false
        // Two different bits of one register are two points; a whole-register write covers every bit.
        return bit == null || other.bit == null || bit == other.bit
    }

    companion object {
        /**
         * The point [widget] reads. [gatewayId] is the server the widget resolves to; without
         * one, the widget's own server id, or [fallbackServerId] when it names none.
         */
        fun of(widget: WidgetConfig, fallbackServerId: String, gatewayId: String?): LogicPoint =
            point(widget, widget.effectiveReadFunctionCode, gatewayId ?: widget.serverId.ifEmpty { fallbackServerId })

        /**
         * The point a command on [widget] writes: its coil, or its holding registers.
         * [boundServerId] is the server the widget resolves to, else [defaultServerId].
         */
        fun ofCommand(widget: WidgetConfig, defaultServerId: String, boundServerId: String?): LogicPoint =
            point(
                widget,
                if (widget.dataType.isCoil) 0x01 else 0x03,
                boundServerId ?: widget.serverId.ifEmpty { defaultServerId },
            )

        private fun point(widget: WidgetConfig, function: Int, server: String) = LogicPoint(
            gatewayId = server,
            unit = widget.unitId,
            function = function,
            address = widget.registerAddress,
            count = maxOf(1, widget.registerCount),
            bit = if (widget.dataType.needsBitIndex) widget.bitIndex else null,
        )
    }
}
