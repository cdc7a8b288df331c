package com.cynonex.modbusclient

/**
 * The trial's clock. The deadline is a wall-clock time set when [start] is called.
 */
class TrialClock(
    private val minutes: Int = AppAccess.TRIAL_MINUTES,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Null means the clock has not been started or was cleared.
     */
    private var deadline: Long? = null

    /** Whether the clock is running at all. */
    val isArmed: Boolean get() = deadline != null

    /** Starts the clock, setting the deadline [minutes] from now. */
    fun start() {
        // Calling start again restarts the full period from now; the Long multiply keeps large
        // minute counts from overflowing Int.
        deadline = now() + minutes * 60_000L
    }

    /** Stops the clock. */
    fun clear() {
        // Once cleared, hasExpired returns false again, since remainingMillis is then null.
        deadline = null
    }

    /** Milliseconds of trial time left, or null when the clock is not running. */
    fun remainingMillis(): Long? = deadline?.let { (it - now()).coerceAtLeast(0L) }

    /** True once an armed clock has run out. */
    fun hasExpired(): Boolean = remainingMillis() == 0L
}
