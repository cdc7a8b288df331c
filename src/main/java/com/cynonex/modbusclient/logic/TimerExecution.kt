/*
 * Computes one timer's output bit and elapsed readout for a single cycle. The constructor copies
 * the previous cycle's memory into mutable fields, and run advances the mode for the given type
 * using the 32-bit wrapped clock. memory then packages the result with this cycle's input so the
 * next cycle can detect edges. memory must follow run, since it reads what run leaves behind. pt1
 * is the main preset and pt2 the second one for types that use two.
 */
package com.cynonex.modbusclient.logic

/**
 * One evaluation of one timer, starting from the memory of the previous cycle.
 */
internal class TimerExecution(
    private val from: TimerMemory,
    private val now: Long,
    private val pt1: Long,
    private val pt2: Long
) {
    private var mode = from.mode
    private var start = from.start
    private var total = from.total
    private var counting = from.counting
    private var mark = from.mark
    /**
     * elapsed and towardsTime2 are meaningful only after run; types that do not set towardsTime2
     * leave it false.
     */
    var elapsed = 0L
        private set
    var towardsTime2 = false
        private set

    /**
     * The mask keeps the difference right across a clock wrap; example: start 4294967040 and now
     * 256 give 512.
     */
    private val e get() = (now - start) and 0xFFFFFFFFL          // elapsed since started

    /**
     * Records the new mode and starts timing from now.
     */
    private fun begin(newMode: TimerMode) {
        mode = newMode; start = now
    }

    /** Runs the timer for this cycle and returns its output bit. */
    fun run(type: Int, input: Boolean, reset: Boolean): Boolean {
        // Edges need a recorded previous input, so on the first cycle or after a resume neither
        // fires.
        val rising = input && from.last == false
        val falling = !input && from.last == true
        val bit = when (type) {
            1 -> {                                             // on-delay, high once done
                // Holding IN for pt1 reaches DONE; a low IN at any point returns to IDLE, and the
                // next high IN starts over.
                if (input) {
                    if (mode == TimerMode.IDLE) begin(TimerMode.RUN)
                    if (mode == TimerMode.RUN && e >= pt1) mode = TimerMode.DONE
                } else mode = TimerMode.IDLE
                elapsed = runOrPreset(pt1); mode == TimerMode.DONE
            }
            2 -> {                                             // off-delay
                // High IN keeps the output on. The falling edge starts timing, and IN going high
                // again during timing goes straight back to ON.
                if (input) mode = TimerMode.ON
                else {
                    if (mode == TimerMode.ON) begin(TimerMode.RUN)
                    if (mode == TimerMode.RUN && e >= pt1) mode = TimerMode.DONE
                }
                elapsed = runOrPreset(pt1); mode == TimerMode.ON || mode == TimerMode.RUN
            }
            3 -> {                                             // on-delay pt1, then off-delay pt2
                // A low IN during RUN_ON cancels the on-delay, and a high IN during RUN_OFF
                // returns to ON without restarting.
                if (input) {
                    if (mode == TimerMode.IDLE || mode == TimerMode.DONE) begin(TimerMode.RUN_ON)
                    else if (mode == TimerMode.RUN_OFF) mode = TimerMode.ON
                    if (mode == TimerMode.RUN_ON && e >= pt1) mode = TimerMode.ON
                } else {
                    if (mode == TimerMode.RUN_ON) mode = TimerMode.IDLE
                    else if (mode == TimerMode.ON) begin(TimerMode.RUN_OFF)
                    if (mode == TimerMode.RUN_OFF && e >= pt2) mode = TimerMode.DONE
                }
                val on = mode == TimerMode.ON || mode == TimerMode.RUN_OFF
                elapsed = when (mode) {
                    TimerMode.RUN_ON, TimerMode.RUN_OFF -> e
                    TimerMode.ON -> pt1; TimerMode.DONE -> pt2; else -> 0L
                }
                towardsTime2 = mode == TimerMode.RUN_OFF || mode == TimerMode.DONE
                on
            }
            4 -> {                                             // pulse started by a rising input
                // The pulse lasts pt1 from the rising edge while IN stays high; dropping IN ends
                // it early and returns to IDLE.
                if (input) {
                    if (rising) begin(TimerMode.RUN)
                    if (mode == TimerMode.RUN && e >= pt1) mode = TimerMode.DONE
                } else mode = TimerMode.IDLE
                elapsed = runOrPreset(pt1); mode == TimerMode.RUN
            }
            6 -> {                                             // pulse started by a falling input
                if (!input) {
                    if (falling) begin(TimerMode.RUN)
                    if (mode == TimerMode.RUN && e >= pt1) mode = TimerMode.DONE
                } else mode = TimerMode.IDLE
                elapsed = runOrPreset(pt1); mode == TimerMode.RUN
            }
            8 -> {                                             // two-stage; ET spans both
                // An edge restarts the matching stage at any time, even mid-stage; without an edge
                // the timer keeps its mode.
                if (rising) begin(TimerMode.RUN_ON)
                if (falling) begin(TimerMode.RUN_OFF)
                if (mode == TimerMode.RUN_ON && e >= pt1) mode = TimerMode.DONE_ON
                if (mode == TimerMode.RUN_OFF && e >= pt2) mode = TimerMode.DONE_OFF
                elapsed = when (mode) {
                    TimerMode.RUN_ON, TimerMode.RUN_OFF -> e
                    TimerMode.DONE_ON -> pt1; TimerMode.DONE_OFF -> pt2; else -> 0L
                }
                towardsTime2 = mode == TimerMode.RUN_OFF || mode == TimerMode.DONE_OFF
                mode == TimerMode.RUN_ON || mode == TimerMode.RUN_OFF
            }
            9, 10 -> {                                         // cycle of pt1 + pt2; 9 is high in the first part, 10 in the second
                val period: Long
                val pos: Long
                // Example: pt1 300, pt2 700 and e 1250 give pos 250, so type 9 is high with
                // elapsed 250; at pos 500 type 10 is high with elapsed 200 and towardsTime2 true.
                if (input) {
                    if (mode == TimerMode.IDLE) begin(TimerMode.RUN)
                    period = pt1 + pt2
                    if (period > 0L) {
                        pos = e % period
                        start = (now - pos) and 0xFFFFFFFFL    // keep the start within the current cycle
                    } else pos = 0L
                } else {
                    mode = TimerMode.IDLE
                    period = 0L
                    pos = 0L
                }
                val active = mode == TimerMode.RUN && period > 0L
                elapsed = if (active) { if (pos < pt1) pos else pos - pt1 } else 0L
                towardsTime2 = active && pos >= pt1
                active && (if (type == 9) pos < pt1 else pos >= pt1)
            }
            // Pulse of pt1 on a rising edge; edges while running are ignored, and the output is
            // high only in RUN.
            5 -> {
                if (mode == TimerMode.RUN && e >= pt1) mode = TimerMode.DONE
                if (rising && mode != TimerMode.RUN) {        // ignored while running
                    begin(TimerMode.RUN)
                    if (e >= pt1) mode = TimerMode.DONE
                }
                if (mode == TimerMode.DONE && !input) mode = TimerMode.IDLE
                elapsed = runOrPreset(pt1); mode == TimerMode.RUN
            }
            7 -> {
                // Output is IN or a running pulse, so after a rising edge from IDLE it stays high
                // until pt1 has passed, or longer while IN stays high.
                if (mode == TimerMode.RUN && e >= pt1) mode = TimerMode.DONE
                if (rising && mode == TimerMode.IDLE) {       // ignored unless idle
                    begin(TimerMode.RUN)
                    if (e >= pt1) mode = TimerMode.DONE       // PT = 0 completes the same cycle
                }
                if (mode == TimerMode.DONE && !input) mode = TimerMode.IDLE
                elapsed = runOrPreset(pt1); input || mode == TimerMode.RUN
            }
            11 -> {
                // accumulates time while IN is on; reset wins over IN
                if (reset) { total = 0; counting = false }
                else if (input) {
                    // The first high cycle only sets mark; later ones add the wrapped time since
                    // mark, capped at Int.MAX_VALUE. Resumed memory has counting false, so a pause
                    // adds nothing.
                    if (counting) total = minOf(total + ((now - mark) and 0xFFFFFFFFL), 2147483647L)
                    counting = true; mark = now
                } else counting = false
                elapsed = total
                !reset && total >= pt1
            }
            else -> throw IllegalArgumentException("TIMER has no type $type")
        }
        // The VM pushes elapsed as INT32, so it is capped to fit.
        elapsed = elapsed.coerceAtMost(2147483647L)
        return bit
    }

    /**
     * Shared by the single-preset types: DONE reports the preset, RUN the live elapsed time, and
     * other modes 0.
     */
    private fun runOrPreset(preset: Long) = when (mode) {
        TimerMode.DONE -> preset; TimerMode.RUN -> e; else -> 0L
    }

    /** State to carry into the next cycle. */
    fun memory(type: Int, input: Boolean) =
        TimerMemory(type, mode, start, input, total, counting, mark, elapsed, towardsTime2)
}
