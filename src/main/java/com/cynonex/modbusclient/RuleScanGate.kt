package com.cynonex.modbusclient

/**
 * Decides when automation rules may be scanned after the app was offline or
 * paused — a pure helper so the online gate is testable apart from the UI, the
 * store and the clock.
 *
 * [tick] reports a resume when the app just reconnected, and after a reconnect
 * or a long gap between ticks it holds the scan until the inputs are fresh or
 * a wait limit has passed.
 */
class RuleScanGate {
    private var wasOffline = false
    private var waitingSince: Long? = null
    private var lastTickMs: Long? = null

    fun wentOffline() { wasOffline = true }

    /**
     * Advance the gate one loop turn. [waitLimitMs] is how long the scan may be
     * held waiting for fresh inputs; it is never less than 3 s.
     */
    fun tick(now: Long, offline: Boolean, waitLimitMs: Long = 3_000L, freshSince: (Long) -> Boolean): Step {
        // lastTickMs is updated even on offline ticks, so a gap is measured from the most recent
        // tick of any kind.
        val sinceTick = lastTickMs
        lastTickMs = now
        // Offline ticks never scan or report a resume; they only mark the offline stretch.
        if (offline) {
            wasOffline = true
            return Step(resume = false, scan = false)
        }
        var resume = false
        when {
            // A reconnect takes priority over the gap check, and both start the settle wait at
            // now.
            wasOffline -> {
                // A reconnect ends an offline stretch that no tick ever measured —
                // it must still run the settle gate.
                wasOffline = false
                waitingSince = now
                resume = true
            }
            // A gap longer than the tick cadence means the app was paused:
            // hold the scan through settle.
            sinceTick != null && now - sinceTick > WAKE_GAP_MS -> waitingSince = now
        }
        // During settle, hold the scan until the inputs are fresh, but give up
        // after the wait limit.
        val since = waitingSince
        if (since != null) {
            // The limit has a 3 s floor: a waitLimitMs of 500 still waits 3000 ms.
            val limit = waitLimitMs.coerceAtLeast(3_000L)
            // Example: waiting since 10_000, not fresh at 12_500 → held; at 13_000 → scans anyway.
            if (!freshSince(since) && now - since < limit) return Step(resume, scan = false)
            waitingSince = null
        }
        return Step(resume, scan = true)
    }

    /** Forget all state. */
    fun reset() {
        // Clears lastTickMs too, so the first tick after a reset can't count as a wake.
        wasOffline = false
        waitingSince = null
        lastTickMs = null
    }

    data class Step(val resume: Boolean, val scan: Boolean)

    companion object {
        /** A gap longer than this between ticks counts as a wake. */
        const val WAKE_GAP_MS = 1_000L
    }
}
