package com.cynonex.modbusclient.ui

/**
 * How often to tell why the editor refused something.
 *
 * The first refusal after a quiet stretch is told, and the rest within the stretch stay silent.
 */
class RefusalPacer(private val quietMs: Long = QUIET_MS) {
    private var saidAt: Long? = null

    /** Whether to be heard now. */
    fun offer(nowMs: Long): Boolean {
        val last = saidAt
        if (last != null && nowMs >= last && nowMs - last < quietMs) return false
        saidAt = nowMs
        return true
    }

    fun reset() {
        saidAt = null
    }

    companion object {
        const val QUIET_MS = 3000L
    }
}
