/*
 * Supplies the panel clock's elapsed realtime in milliseconds on each call.
 */
package com.cynonex.modbusclient

internal class PanelClockElapsed(private val clock: PanelClock) : () -> Long {
    override fun invoke(): Long = clock.elapsedRealtimeMs()
}
