package com.cynonex.modbusclient.logic

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Reference algorithms for the `MATH1` and `MATH2` functions.
 */
object TvmMath {
    private const val SIGN_BIT = 0x80000000.toInt()

    /**
     * [fn] on [x] — the value a `MATH1` instruction returns. An undefined function index
     * throws [IllegalArgumentException].
     */
    fun unary(fn: Int, x: Float): Float = when (fn) {
        // Flipping the sign bit negates zeros and NaN too, e.g. +0 becomes -0.
        1 -> Float.fromBits(x.toRawBits() xor SIGN_BIT)
        // Clearing the sign bit turns -0 into +0.
        2 -> Float.fromBits(x.toRawBits() and SIGN_BIT.inv())
        3 -> sqrt(x.toDouble()).toFloat()
        4 -> floor(x.toDouble()).toFloat()
        5 -> ceil(x.toDouble()).toFloat()
        6 -> round(x)
        7 -> trunc(x)
        // NaN fails both comparisons and so gives 0.
        8 -> when {
            x > 0f -> 1f
            x < 0f -> -1f
            // +0 and -0 both give +0.
            else -> 0f
        }
        // StrictMath gives the same bits on every platform.
        9 -> StrictMath.sin(x.toDouble()).toFloat()
        10 -> StrictMath.cos(x.toDouble()).toFloat()
        11 -> StrictMath.tan(x.toDouble()).toFloat()
        12 -> StrictMath.asin(x.toDouble()).toFloat()
        13 -> StrictMath.acos(x.toDouble()).toFloat()
        14 -> StrictMath.atan(x.toDouble()).toFloat()
        15 -> StrictMath.log(x.toDouble()).toFloat()
        16 -> StrictMath.log10(x.toDouble()).toFloat()
        17 -> StrictMath.exp(x.toDouble()).toFloat()
        else -> throw IllegalArgumentException("MATH1 has no function $fn")
    }

    /**
     * [fn] on ([a], [b]) — the value a `MATH2` instruction returns. An undefined function
     * index throws [IllegalArgumentException].
     */
    fun binary(fn: Int, a: Float, b: Float): Float = when (fn) {
        // Remainder with the dividend's sign.
        1 -> a % b
        2 -> StrictMath.pow(a.toDouble(), b.toDouble()).toFloat()
        // Ties and NaN comparisons return a.
        3 -> if (b < a) b else a
        4 -> if (b > a) b else a
        else -> throw IllegalArgumentException("MATH2 has no function $fn")
    }

    /**
     * Rounds toward zero: -2.7 gives -2, 2.7 gives 2.
     */
    fun trunc(x: Float): Float = (if (x < 0f) ceil(x.toDouble()) else floor(x.toDouble())).toFloat()

    /** Rounds half away from zero. */
    fun round(x: Float): Float {
        val t = trunc(x)
        val f = t + (if (x < 0f) -1 else 1).toFloat()
        // Example: -2.5 gives t = -2 and a distance of 0.5, so the result is -3.
        return if (abs(x - t) >= 0.5f) f else t
    }
}
