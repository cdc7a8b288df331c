/*
 * Formats epoch-millisecond timestamps as time of day, e.g. 14:03:07.250.
 */
package com.cynonex.modbusclient.log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PacketTime {
    /**
     * SimpleDateFormat isn't thread-safe, so each thread keeps its own.
     */
    private val formatter = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    }

    fun format(timestampMs: Long): String = formatter.get()!!.format(Date(timestampMs))
}
