package com.cynonex.modbusclient

/** Wall clock in epoch milliseconds. */
internal object WallClock : () -> Long {
    /**
     * This value can jump backwards or forwards when the system clock is set.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
