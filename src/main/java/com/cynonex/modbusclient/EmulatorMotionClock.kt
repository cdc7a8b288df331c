package com.cynonex.modbusclient

import java.math.BigDecimal
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The one place a value's motion is turned into wire words.
 *
 * Pure: the result depends only on the variable and the elapsed time.
 */
object EmulatorMotionClock {

    /** [variable]'s wire words at [elapsedMs] after the clock started. */
    fun wordsAt(variable: EmulatorVariable, elapsedMs: Long): IntArray {
        // Clamped so a motion set to a nonsense period cannot turn the frame
        // into a divide by zero.
        val period = variable.motionPeriodMs.coerceAtLeast(100L)
        // Returns a single word whatever the type. Bits and coils only read its first word.
        if (variable.motion == EmulatorMotion.TOGGLE) {
            // Starts off. With a 500 ms period it is off for 0–499 ms, on for 500–999 ms, and so
            // on.
            val on = (elapsedMs / period) % 2 == 1L
            return intArrayOf(if (on) 1 else 0)
        }
        val value = numberAt(variable, elapsedMs, period)
        return try {
            RegisterCodec.encode(
                type = variable.dataType,
                format = RegisterCodec.Format.PLAIN,
                text = plainText(value),
                textLengthRegisters = variable.textLengthRegisters,
            )
        } catch (e: RegisterCodec.EncodeException) {
            // Same zero fallback as seeding, sized to the point's span.
            IntArray(variable.span)
        }
    }

    /** The motioned value of [variable] as a plain number, at [elapsedMs]. */
    fun numberAt(variable: EmulatorVariable, elapsedMs: Long, period: Long): Double {
        // NaN or infinite bounds count as 0, so the arithmetic below always stays finite.
        val a = variable.motionMin.takeIf { it.isFinite() } ?: 0.0
        val b = variable.motionMax.takeIf { it.isFinite() } ?: 0.0
        // The bounds may be stored in either order.
        val lo = min(a, b)
        val span = max(a, b) - lo
        return when (variable.motion) {
            EmulatorMotion.COUNTER -> {
                val steps = span + 1
                // Whole steps, including both ends. For 0..9, a 1000 ms period and 12 500 ms
                // elapsed: 12 % 10 = 2. A fractional span truncates the step count.
                if (steps <= 0.0) lo else lo + (elapsedMs / period) % steps.toLong()
            }
            EmulatorMotion.RAMP -> {
                // Position within the period, so it starts at the bottom of
                // every period.
                val phase = (elapsedMs % period).toDouble() / period
                // For 0..100, a 1000 ms period and 2 250 ms elapsed: phase 0.25 gives 25. The top
                // itself is never reached, because phase is below 1.
                lo + span * phase
            }
            EmulatorMotion.SINE -> {
                val phase = (elapsedMs % period).toDouble() / period
                // One full wave per period, starting at the middle of the range.
                lo + span * (sin(phase * 2.0 * Math.PI) * 0.5 + 0.5)
            }
            // The TOGGLE branch is already handled above and never gets here. It is listed only so
            // the when stays exhaustive.
            EmulatorMotion.STATIC, EmulatorMotion.TOGGLE -> lo
        }
    }

    // Whole numbers reach the encoder as whole numbers, so an integer type
    // gets 42 and not 42.0.
    private fun plainText(value: Double): String =
        BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}
