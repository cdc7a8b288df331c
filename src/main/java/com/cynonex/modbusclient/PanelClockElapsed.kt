package com.cynonex.modbusclient

private class PanelClockElapsed(private val clock: PanelClock) : () -> Long {
    /**
     * Reads the panel clock afresh on each call, in milliseconds.
     */
    override fun invoke(): Long = clock.elapsedRealtimeMs()
}
