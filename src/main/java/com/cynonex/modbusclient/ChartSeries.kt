/*
 * Describes one chart series: the server, unit and register to read, how to decode and scale its
 * value, and its colour.
 */
package com.cynonex.modbusclient

data class ChartSeries(
    val id: String,
    val label: String,
    val serverId: String,
    val unitId: Int = 1,
    val readFunction: ReadFunction = ReadFunction.HOLDING,
    val registerAddress: Int = 0,
    val dataType: DataType = DataType.INT16,
    val bitIndex: Int = 0,
    val decimals: Int = 0,
    val scaleFactor: Double = 1.0,
    val offset: Double = 0.0,
    val color: Int = Palette.SERIES[0].toInt()
) {

    /**
     * A blank label falls back to a one-based name, so index 0 gives "Tag 1".
     */
    fun displayLabel(index: Int): String =
        label.trim().ifEmpty { "Tag ${index + 1}" }

    companion object {
        const val MAX_PER_WIDGET = 8

        const val MAX_LABEL_LENGTH = 24
    }
}
