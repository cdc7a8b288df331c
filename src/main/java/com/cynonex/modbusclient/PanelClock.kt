package com.cynonex.modbusclient

import android.os.SystemClock

/** Time since boot in milliseconds. */
object PanelClock {
    /**
     * Keeps counting through sleep and ignores wall-clock changes, so it suits measuring
     * intervals.
     */
    fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()
}
