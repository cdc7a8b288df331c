package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.logic.TimerType

/**
 * Builds the timer timing diagrams: each timer type runs a short scripted input scenario
 * through a simple model of the timer, one tick at a time.
 */
object TimerDiagram {

    /** Simulation ticks per time unit. */
    const val TICKS_PER_UNIT = 10

    class Picture(
        val type: TimerType,
        /** The scenario's time values, in time units. */
        val time1: Int,
        val time2: Int,
        /** Boolean levels sampled once per tick, 0 to [ticks] inclusive. */
        val input: BooleanArray,
        /** Reset levels sampled once per tick, or null for the timers that have no reset input. */
        val reset: BooleanArray?,
        val output: BooleanArray,
        /** Accumulated time per tick for the total-time counter, null for the others. */
        val total: IntArray?,
        /** Timed intervals to mark on the diagram. */
        val spans: List<Span>
    ) {
        /**
         * The arrays hold one sample per tick from 0 to ticks, hence one more than ticks.
         */
        val ticks: Int get() = input.size - 1
    }

    /** [from] and [to] in ticks; [which] is 1 for the first time value, 2 for the second. */
    data class Span(val from: Int, val to: Int, val which: Int)

    /** Length, time values and input/reset toggle points, all in time units. */
    private class Scenario(
        val length: Int,
        val time1: Int,
        val time2: Int,
        val input: List<Int>,
        val reset: List<Int> = emptyList()
    )

    // Every scenario starts with the input low.
    private fun scenario(type: TimerType): Scenario =
        when (type) {
            /**
             * The input is high from 1 to 6 and from 8 to 10. With TIM1 = 3, only the first
             * stretch is long enough, so the output is high from 4 to 6.
             */
            TimerType.ON_DELAY -> Scenario(12, 3, 0, listOf(1, 6, 8, 10))

            TimerType.OFF_DELAY -> Scenario(13, 3, 0, listOf(1, 3, 8, 9))

            TimerType.ON_OFF_DELAY -> Scenario(13, 3, 2, listOf(1, 2, 4, 9))

            TimerType.ON_PULSE -> Scenario(12, 3, 0, listOf(1, 6, 8, 9))

            TimerType.ON_PULSE_INDEPENDENT -> Scenario(12, 3, 0, listOf(1, 2, 6, 11))

            TimerType.OFF_PULSE -> Scenario(12, 3, 0, listOf(1, 3, 7, 9, 10))

            TimerType.ON_PULSE_MIN -> Scenario(13, 3, 0, listOf(1, 2, 6, 11))

            /**
             * TIM1 = 2 and TIM2 = 3 give pulses from 1 to 3 and from 5 to 8, both inside length
             * 10.
             */
            TimerType.ON_OFF_PULSE -> Scenario(10, 2, 3, listOf(1, 5))

            TimerType.PULSE1, TimerType.PULSE2 -> Scenario(12, 2, 1, listOf(1, 10))

            TimerType.TIME_COUNTER ->
                Scenario(12, 4, 0, listOf(1, 3, 5, 9), listOf(10, 11))
        }

    private fun levels(toggles: List<Int>, ticks: Int): BooleanArray {
        val s = BooleanArray(ticks + 1)
        // A tick is high when an odd number of toggles lie at or before it, so the level starts
        // low. Toggles 1 and 6 give high on ticks 10 to 59.
        for (i in s.indices) s[i] = toggles.count { it * TICKS_PER_UNIT <= i } % 2 == 1
        return s
    }

    fun of(type: TimerType): Picture {
        val scenario = scenario(type)
        // A length of 12 units gives 120 ticks and arrays of 121 samples.
        val ticks = scenario.length * TICKS_PER_UNIT
        val input = levels(scenario.input, ticks)
        val reset = if (type.usesReset) levels(scenario.reset, ticks) else null
        val time1 = scenario.time1 * TICKS_PER_UNIT
        val time2 = scenario.time2 * TICKS_PER_UNIT
        val output = BooleanArray(ticks + 1)
        val total = if (type == TimerType.TIME_COUNTER) IntArray(ticks + 1) else null
        val spans = mutableListOf<Span>()

        var mode = Mode.IDLE
        var since = 0
        var spanFrom = 0
        var spanWhich = 0
        fun elapsed(t: Int) = t - since
        fun begin(m: Mode, t: Int, which: Int) { mode = m; since = t; spanFrom = t; spanWhich = which }
        // Spans are recorded only when a timer runs its full time. A pulse cut short by the input
        // leaves no span.
        fun ranOut(t: Int, m: Mode) { mode = m; spans += Span(spanFrom, t, spanWhich) }

        // No edge is seen on the very first tick.
        var prev: Boolean? = null
        var counting = false  // TIME_COUNTER: input high and being accumulated
        var accumulated = 0   // TIME_COUNTER: total high time so far
        var countFrom = 0     // TIME_COUNTER: tick the total was last advanced from
        for (t in 0..ticks) {
            val set = input[t]
            val rising = prev == false && set
            val falling = prev == true && !set

            val out = when (type) {
                // A rising edge gives a pulse of at most TIM1, cut short when the input falls.
                TimerType.ON_PULSE ->
                    if (set) {
                        if (rising) begin(Mode.RUN, t, 1)
                        if (mode == Mode.RUN && elapsed(t) >= time1) ranOut(t, Mode.DONE)
                        mode == Mode.RUN
                    } else {
                        mode = Mode.IDLE; false
                    }

                // While the input is high the output alternates between a TIM1 and a TIM2
                // phase: PULSE1 is high in the first phase, PULSE2 in the second.
                TimerType.PULSE1, TimerType.PULSE2 -> {
                    val period = time1 + time2
                    val phase: Int
                    if (set) {
                        if (mode == Mode.IDLE) {
                            mode = Mode.RUN; since = t
                            // The two phases are only marked when the input stays high
                            // for a whole period.
                            if ((t..t + period).all { it <= ticks && input[it] }) {
                                spans += Span(t, t + time1, 1)
                                spans += Span(t + time1, t + period, 2)
                            }
                        }
                        // Keep the start of the current period in step with the tick.
                        if (period > 0) { phase = elapsed(t) % period; since = t - phase } else phase = 0
                    } else { mode = Mode.IDLE; phase = 0 }
                    val running = mode == Mode.RUN && period > 0
                    if (type == TimerType.PULSE1) running && phase < time1 else running && phase >= time1
                }

                // A TIM1 pulse on the rising edge and a TIM2 pulse on the falling edge.
                TimerType.ON_OFF_PULSE -> {
                    if (rising) begin(Mode.RUN_ON, t, 1)
                    if (falling) begin(Mode.RUN_OFF, t, 2)
                    if (mode == Mode.RUN_ON && elapsed(t) >= time1) ranOut(t, Mode.DONE_ON)
                    if (mode == Mode.RUN_OFF && elapsed(t) >= time2) ranOut(t, Mode.DONE_OFF)
                    mode == Mode.RUN_ON || mode == Mode.RUN_OFF
                }

                // The output follows the input high and stays on for TIM1 after it falls.
                TimerType.OFF_DELAY -> {
                    if (set) mode = Mode.ON
                    else {
                        if (mode == Mode.ON) begin(Mode.RUN, t, 1)
                        if (mode == Mode.RUN && elapsed(t) >= time1) ranOut(t, Mode.DONE)
                    }
                    mode == Mode.ON || mode == Mode.RUN
                }
                // The output rises TIM1 after the input rises and falls TIM2 after it falls.
                TimerType.ON_OFF_DELAY -> {
                    if (set) {
                        // Going high again during the off-delay goes straight back to ON without a
                        // new span.
                        if (mode == Mode.IDLE || mode == Mode.DONE) begin(Mode.RUN_ON, t, 1)
                        else if (mode == Mode.RUN_OFF) mode = Mode.ON
                        if (mode == Mode.RUN_ON && elapsed(t) >= time1) ranOut(t, Mode.ON)
                    } else {
                        // A fall before the on-delay ends drops the delay, and the output never
                        // rises.
                        if (mode == Mode.RUN_ON) mode = Mode.IDLE
                        else if (mode == Mode.ON) begin(Mode.RUN_OFF, t, 2)
                        if (mode == Mode.RUN_OFF && elapsed(t) >= time2) ranOut(t, Mode.DONE)
                    }
                    mode == Mode.ON || mode == Mode.RUN_OFF
                }
                TimerType.ON_PULSE_MIN ->
                    // The output follows the input but stays high for at least TIM1 after
                    // a rising edge; a new pulse starts only from the idle state.
                    run {
                        // The timeout is checked before the edge. The finished pulse sits in DONE,
                        // not IDLE, so a rising edge on its last tick does not start a new one.
                        if (mode == Mode.RUN && elapsed(t) >= time1) ranOut(t, Mode.DONE)
                        if (rising && mode == Mode.IDLE) {
                            begin(Mode.RUN, t, 1)
                            // With TIM1 at 0 the pulse starts and ends on the same tick.
                            if (elapsed(t) >= time1) ranOut(t, Mode.DONE)
                        }
                        if (mode == Mode.DONE && !set) mode = Mode.IDLE
                        set || mode == Mode.RUN
                    }

                // A falling edge gives a pulse of at most TIM1, cut short when the input rises.
                TimerType.OFF_PULSE -> {
                    if (!set) {
                        if (falling) begin(Mode.RUN, t, 1)
                        if (mode == Mode.RUN && elapsed(t) >= time1) ranOut(t, Mode.DONE)
                    } else mode = Mode.IDLE
                    mode == Mode.RUN
                }

                // A rising edge gives a full TIM1 pulse whatever the input does; edges
                // during the pulse are ignored.
                TimerType.ON_PULSE_INDEPENDENT -> {
                    // Here a DONE pulse can restart on the same tick it runs out, because only RUN
                    // blocks a new edge.
                    if (mode == Mode.RUN && elapsed(t) >= time1) ranOut(t, Mode.DONE)
                    if (rising && mode != Mode.RUN) {
                        begin(Mode.RUN, t, 1)
                        if (elapsed(t) >= time1) ranOut(t, Mode.DONE)
                    }
                    if (mode == Mode.DONE && !set) mode = Mode.IDLE
                    mode == Mode.RUN
                }

                // Adds up the time the input is high; the output is on once the total reaches
                // TIM1, and the reset clears the total.
                TimerType.TIME_COUNTER -> {
                    // This relies on usesReset being true for TIME_COUNTER, or the !! throws.
                    if (reset!![t]) {
                        accumulated = 0
                        counting = false
                    } else if (set) {
                        // The first high tick adds nothing, so a high run covers one tick less
                        // than its length. In the scenario, ticks 10 to 29 add 19 and the run from
                        // 50 adds the rest, so the total reaches TIM1 = 40 at tick 71.
                        if (counting) accumulated += t - countFrom
                        counting = true
                        countFrom = t
                    } else counting = false
                    total!![t] = accumulated
                    // The output stays low on any tick the reset is high, even when TIM1 is 0.
                    !reset[t] && accumulated >= time1
                }

                // The output goes high once the input has been held for TIM1.
                TimerType.ON_DELAY -> {
                    if (set) {
                        if (mode == Mode.IDLE) begin(Mode.RUN, t, 1)
                        if (mode == Mode.RUN && elapsed(t) >= time1) ranOut(t, Mode.DONE)
                    } else mode = Mode.IDLE
                    mode == Mode.DONE
                }
            }
            output[t] = out
            // prev is updated only after the output is worked out, so the edges above compare
            // against the previous tick.
            prev = set
        }

        // The time values are passed in units, not ticks.
        return Picture(type, scenario.time1, scenario.time2, input, reset, output, total, spans)
    }

    /** States of the simulated timer. */
    private enum class Mode { IDLE, RUN, DONE, ON, RUN_ON, RUN_OFF, DONE_ON, DONE_OFF }

    /** Ticks at which the level changes. */
    fun edges(levels: BooleanArray): List<Int> =
        (1 until levels.size).filter { levels[it] != levels[it - 1] }
}
