package com.cynonex.modbusclient

/** Monotonic clock for measuring how long a cycle takes — immune to wall-clock jumps. */
internal object MonotonicClock : () -> Long {
    /**
     * Integer division truncates, so 1_999_999 ns reads as 1 ms. Only differences between readings
     * mean anything.
     */
    override fun invoke(): Long = System.nanoTime() / 1_000_000L
}
