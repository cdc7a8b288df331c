package com.cynonex.modbusclient.logic

/**
 * up-down: counter rises while [riseUp], falls while [riseDown].
 * reset: counter clears to 0.
 */
object TvmCounter {
    fun next(count: Int, reset: Boolean, riseUp: Boolean, riseDown: Boolean): Int {
        // Reset takes priority over both rises.
        if (reset) return 0
        var c = count
        // The count never goes above Int.MAX_VALUE and is never decremented below 0.
        if (riseUp && c < Int.MAX_VALUE) c++
        if (riseDown && c > 0) c--
        return c
    }
}
