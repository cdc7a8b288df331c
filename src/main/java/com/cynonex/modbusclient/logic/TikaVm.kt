/*
 * Executes compiled rule bytecode against a caller-supplied snapshot of field samples, one scan at
 * a time. Each enabled rule runs in its own RuleRun, a small stack machine that walks the rule's
 * instruction range and keeps every write (markers, outputs, edge, latch, timer and counter state)
 * in its own buffers. scan copies those buffers into the VM's memory only when the rule finishes
 * without a fault, so a faulting rule leaves no trace. Rules later in the same scan see the
 * markers and state committed by earlier ones. Between scans the VM keeps internal values and
 * per-id memories, and resume drops edge history and restarts timers and counter edge detection
 * before execution continues.
 */
package com.cynonex.modbusclient.logic

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round

/**
 * Keeps the low 32 bits of a Long; it wraps the millisecond clock and prints a timer type as
 * unsigned.
 */
private const val MASK_32 = 0xFFFFFFFFL

class TikaVm(val program: TvmProgram) {

    /**
     * Committed values of INTERNAL variables, each seeded with its type's zero, so every internal
     * binding has a value from the first scan.
     */
    private val internal: HashMap<Int, TvmValue> =
        program.bindings.filter { it.source == TvmSource.INTERNAL }.associateTo(HashMap()) { it.varId to it.type.zero }

    /**
     * Last seen input per edge state id, taken only from runs that finished without a fault.
     */
    private val edgeMemory = HashMap<Int, Boolean>()

    /**
     * Committed bits written by both latch and hysteresis instructions, so the two share one bit
     * when they use the same state id.
     */
    private val latches = HashMap<Int, Boolean>()

    /**
     * Per-timer memory carried between evaluations; an id appears only after its first successful
     * evaluation.
     */
    private val timers = HashMap<Int, TimerMemory>()

    /**
     * Per-counter count and last inputs, committed the same way as timers.
     */
    private val counters = HashMap<Int, CounterMemory>()

    /**
     * Probes grouped by instruction index, so run finds them after each instruction without
     * scanning the whole list.
     */
    private val probesAt: Map<Int, List<TvmProbe>> =
        program.probes.groupBy { it.instructionIndex }

    /**
     * The readers below expose committed state only, and an id never written returns null; nothing
     * buffered by a run in progress or a faulted run shows up.
     */
    fun internalValue(varId: Int): TvmValue? = internal[varId]

    fun edgeState(stateId: Int): Boolean? = edgeMemory[stateId]

    fun latchState(stateId: Int): Boolean? = latches[stateId]

    fun timerElapsedMs(timerId: Int): Long? = timers[timerId]?.elapsed

    fun timerTowardsTime2(timerId: Int): Boolean? = timers[timerId]?.towardsTime2

    fun counterValue(counterId: Int): Int? = counters[counterId]?.count

    /**
     * Lets the host change an internal variable between scans; an unknown or non-internal id, a
     * type mismatch or a non-finite FLOAT32 throws IllegalArgumentException and leaves the value
     * untouched.
     */
    fun setInternal(varId: Int, value: TvmValue) {
        val binding = program.bindingsById[varId] ?: throw IllegalArgumentException("no variable $varId")
        require(binding.source == TvmSource.INTERNAL) { "v$varId is not internal" }
        require(value.type == binding.type) { "v$varId is ${binding.type}, not ${value.type}" }
        if (value.type == TvmType.FLOAT32) {
            require(value.asFloat.isFinite()) { "v$varId: ${value.asFloat} is not finite" }
        }
        internal[varId] = value
    }

    /**
     * Prepares for execution after a pause: edges must be seen again before they fire, timers
     * restart (type 11 keeps its total), and counters forget their last inputs so an input held
     * high through the pause is not counted; latches and internal values are kept.
     */
    fun resume() {
        edgeMemory.clear()
        timers.replaceAll { _, timer -> timer.resumed() }
        counters.replaceAll { _, counter -> counter.copy(lastUp = null, lastDown = null) }
    }

    /**
     * Runs every enabled rule once, in program order; snapshot returns the current sample for a
     * field variable id, or null. When two rules write the same key, the later one wins because
     * putAll overwrites; evaluated lists only the rules that finished without a fault.
     */
    fun scan(nowMs: Long, snapshot: (Int) -> TvmSample?): TvmScanResult {
        val outputs = LinkedHashMap<Int, TvmValue>()
        val faults = LinkedHashMap<Int, TvmFault>()
        val probes = LinkedHashMap<Int, TvmValue>()
        val evaluated = LinkedHashSet<Int>()
        val events = ArrayList<TvmEvent>()
        val markers = LinkedHashMap<Int, TvmValue>()
        // timers work on a 32-bit millisecond clock
        val now = nowMs and MASK_32
        for (rule in program.rules) {
            if (!rule.enabled) continue
            val run = RuleRun(rule, snapshot, now)
            val fault = run.execute()
            // A fault discards everything the run buffered, and committed state stays as it was.
            if (fault != null) {
                faults[rule.ruleId] = fault
                continue
            }
            // Markers go into internal at once, so later rules in this scan load them.
            internal.putAll(run.markers)
            edgeMemory.putAll(run.edges)
            latches.putAll(run.latchWrites)
            timers.putAll(run.timerWrites)
            counters.putAll(run.counterWrites)
            markers.putAll(run.markers)
            outputs.putAll(run.outputs)
            probes.putAll(run.probes)
            run.events.forEach { events += TvmEvent(it, rule.ruleId) }
            evaluated += rule.ruleId
        }
        return TvmScanResult(outputs, faults, probes, evaluated, events, markers)
    }

    // Aborts a rule run; carries no stack trace.
    private class Abort(val fault: TvmFault) : RuntimeException(null, null, false, false)

    /**
     * Executes one rule's instruction range for one scan. Reads fall through the run's own buffers
     * to the VM's committed maps, so a rule sees its own earlier writes, while the VM itself is
     * changed only by scan.
     */
    private inner class RuleRun(
        val rule: TvmRule,
        val snapshot: (Int) -> TvmSample?,
        val now: Long,
    ) {
        /**
         * Fixed-size operand stack; a push at MAX_STACK values faults with STACK_OVERFLOW.
         */
        private val stack = arrayOfNulls<TvmValue>(MAX_STACK)
        private var depth = 0
        /**
         * Index of the instruction being executed, reported in every fault.
         */
        private var at = 0
        /**
         * soft and value are set again from each instruction's flags; errorFlag instead lasts
         * across the rule's instructions until opcode 8 reads and clears it.
         */
        private var soft = false
        private var errorFlag = false
        private var value = false

        val markers = LinkedHashMap<Int, TvmValue>()
        val outputs = LinkedHashMap<Int, TvmValue>()
        val probes = LinkedHashMap<Int, TvmValue>()
        val edges = LinkedHashMap<Int, Boolean>()
        val events = ArrayList<Int>()
        val latchWrites = LinkedHashMap<Int, Boolean>()
        val timerWrites = LinkedHashMap<Int, TimerMemory>()
        val counterWrites = LinkedHashMap<Int, CounterMemory>()

        /**
         * Returns null on success, or the fault that ended the run.
         */
        fun execute(): TvmFault? = try {
            run()
            null
        } catch (aborted: Abort) {
            aborted.fault
        }

        private fun fail(kind: TvmFaultKind, detail: String = ""): Nothing =
            throw Abort(TvmFault(kind, at, detail))

        /**
         * With the soft flag, a fault only sets errorFlag and returns the substitute; without it
         * the rule aborts.
         */
        private fun <T> softFault(kind: TvmFaultKind, instead: T, detail: String = ""): T {
            if (soft) {
                errorFlag = true
                return instead
            }
            fail(kind, detail)
        }

        private fun push(v: TvmValue) {
            if (depth == MAX_STACK) fail(TvmFaultKind.STACK_OVERFLOW)
            stack[depth++] = v
        }

        private fun pop(): TvmValue {
            if (depth == 0) fail(TvmFaultKind.STACK_UNDERFLOW)
            // Every slot below depth was filled by push, so the non-null assertion holds.
            return stack[--depth]!!
        }

        private fun popType(vararg types: TvmType): TvmValue {
            val v = pop()
            if (v.type !in types) {
                fail(TvmFaultKind.TYPE, "${v.type} where ${types.joinToString("/")} was expected")
            }
            return v
        }

        private fun binding(varId: Int): TvmBinding =
            program.bindingsById[varId] ?: fail(TvmFaultKind.BAD_VARIABLE, "v$varId")

        /**
         * Only opcode 255 ends a rule normally; running past lastInstruction without it is a
         * NO_END fault.
         */
        private fun run() {
            val code = program.code
            var pc = rule.firstInstruction
            val end = rule.lastInstruction
            while (pc <= end) {
                at = pc
                // pc moves past the instruction before dispatch, so jump distances count from the
                // next instruction.
                val instruction = code[pc++]
                // flag bit 1: soft faults; flag bit 2: also push the accumulated value
                soft = instruction.flags and Op.SOFT != 0 &&
                    Op.allowsSoft(instruction.opcode)
                value = instruction.flags and Op.VALUE != 0 &&
                    Op.allowsValue(instruction.opcode)
                when (instruction.opcode) {
                    0 -> {}
                    // Constants come from arg1; opcode 5 reads its bits as a float, so a
                    // non-finite constant becomes a MATH fault.
                    6 -> push(TvmValue.bool(instruction.arg1 != 0))
                    1 -> push(TvmValue.i32(instruction.arg1))
                    4 -> push(TvmValue(TvmType.UINT32, instruction.arg1))
                    5 -> push(finite(Float.fromBits(instruction.arg1)))
                    2 -> push(load(instruction.arg0))
                    // Tests the quality of variable arg0 against the bit mask in arg1; internal
                    // variables always report GOOD.
                    7 -> push(
                        TvmValue.bool(
                            instruction.arg1 and quality(instruction.arg0).mask != 0,
                        ),
                    )
                    // Pushes whether a soft fault has happened since the last read, then clears
                    // the flag.
                    8 -> {
                        push(TvmValue.bool(errorFlag))
                        errorFlag = false
                    }
                    16, 17, 18, 19, 20, 21 -> compare(instruction.opcode)
                    34 -> push(TvmValue.bool(!popType(TvmType.BOOL).asBool))
                    32 -> {
                        val right = popType(TvmType.BOOL)
                        val left = popType(TvmType.BOOL)
                        push(TvmValue.bool(left.asBool && right.asBool))
                    }
                    33 -> {
                        val right = popType(TvmType.BOOL)
                        val left = popType(TvmType.BOOL)
                        push(TvmValue.bool(left.asBool || right.asBool))
                    }
                    36, 37, 38, 39 -> arithmetic(instruction.opcode)
                    40 -> math1(instruction.arg0)
                    41 -> math2(instruction.arg0)
                    74 -> edge(true, instruction.arg0)
                    75 -> edge(false, instruction.arg0)
                    73 -> hysteresis(instruction.arg0)
                    71 -> latch(instruction.arg0)
                    76 -> timer(instruction.arg0, instruction.arg1)
                    77 -> counter(instruction.arg0)
                    // Conversions: 24 and 25 turn INT32 and UINT32 into FLOAT32, 22 and 23 widen
                    // 16-bit values to 32 bits, and 27 rounds a FLOAT32 to INT32.
                    24 -> push(finite(popType(TvmType.INT32).asInt.toFloat()))
                    25 -> push(finite(popType(TvmType.UINT32).asUInt.toFloat()))
                    22 -> push(TvmValue.i32(popType(TvmType.INT16).asInt))
                    23 -> push(TvmValue.u32(popType(TvmType.UINT16).asUInt))
                    27 -> push(TvmValue.i32(roundToInt(popType(TvmType.FLOAT32).asFloat)))
                    // Stores to a writable field variable. A value dropped by a soft range fault
                    // is skipped, leaving any earlier store of this id from the same run in place.
                    64 -> {
                        val target = binding(instruction.arg0)
                        if (target.source != TvmSource.FIELD || target.access == TvmAccess.RO) {
                            fail(TvmFaultKind.BAD_VARIABLE, "v${instruction.arg0} is not a writable output")
                        }
                        convertForStore(pop(), target.type)?.let { outputs[instruction.arg0] = it }
                    }
                    // Stores to an internal variable, with the same type conversion and soft-fault
                    // skipping as the output store.
                    65 -> {
                        val target = binding(instruction.arg0)
                        if (target.source != TvmSource.INTERNAL) {
                            fail(TvmFaultKind.BAD_VARIABLE, "v${instruction.arg0} is not internal")
                        }
                        convertForStore(pop(), target.type)?.let { markers[instruction.arg0] = it }
                    }
                    // Records event arg0; scan tags it with the rule id.
                    72 -> events += instruction.arg0
                    // 48 jumps when the popped BOOL is false, and 49 always jumps.
                    48 -> if (!popType(TvmType.BOOL).asBool) {
                        pc = jump(pc, instruction.arg0, end)
                    }
                    49 -> pc = jump(pc, instruction.arg0, end)
                    255 -> return
                    else -> fail(TvmFaultKind.BAD_OPCODE, Op.name(instruction.opcode))
                }
                // Probes see the state after the instruction; an instruction that faults or
                // returns records none.
                probesAt[at]?.forEach { probe ->
                    when (probe.kind) {
                        TvmProbe.Kind.EXECUTED -> probes[probe.probeId] = TvmValue.bool(true)
                        TvmProbe.Kind.TOP -> if (depth > 0) probes[probe.probeId] = stack[depth - 1]!!
                        else -> {}
                    }
                }
            }
            fail(TvmFaultKind.NO_END)
        }

        /**
         * Targets may only go forward, so pc strictly increases and a rule's run never takes more
         * steps than its range holds. Example: pc 5 and end 9 allow skip 0..4, landing on 5..9.
         */
        private fun jump(pc: Int, skip: Int, end: Int): Int {
            val target = pc + skip
            if (skip < 0 || skip > end - pc) fail(TvmFaultKind.BAD_JUMP, "to $target")
            return target
        }


        /**
         * Internal reads prefer this run's own stores, then committed values, then zero. A field
         * with no sample or no value reads as the type's zero, a sample of another type faults,
         * and floats go through finite.
         */
        private fun load(varId: Int): TvmValue {
            val target = binding(varId)
            return when (target.source) {
                TvmSource.INTERNAL ->
                    markers[varId] ?: internal[varId] ?: target.type.zero
                TvmSource.FIELD -> {
                    val sample = snapshot(varId)
                    val loaded = sample?.value
                        ?: return target.type.zero
                    if (loaded.type != target.type) {
                        fail(TvmFaultKind.TYPE, "v$varId holds ${loaded.type}, declared ${target.type}")
                    }
                    if (loaded.type == TvmType.FLOAT32) finite(loaded.asFloat) else loaded
                }
            }
        }

        private fun quality(varId: Int): TvmQuality =
            if (binding(varId).source == TvmSource.INTERNAL) {
                TvmQuality.GOOD
            } else {
                snapshot(varId)?.quality ?: TvmQuality.UNINITIALIZED
            }


        /**
         * Pops right, then left; BOOL allows only 16 (equal) and 17 (not equal). Both sides need
         * the same type and scale10, and 18 to 21 test left >, >=, < and <= right.
         */
        private fun compare(opcode: Int) {
            val right = pop()
            if (right.type == TvmType.BOOL && opcode !=
                16 && opcode != 17
            ) {
                fail(TvmFaultKind.TYPE, "ordering BOOL")
            }
            val left = pop()
            if (left.type != right.type || left.scale10 != right.scale10) {
                fail(TvmFaultKind.TYPE, "${left.type} against ${right.type}")
            }
            val order = order(left, right)
            val result = when (opcode) {
                16 -> order == 0
                17 -> order != 0
                18 -> order > 0
                19 -> order >= 0
                20 -> order < 0
                else -> order <= 0
            }
            push(TvmValue.bool(result))
        }

        /**
         * Signed types compare by asInt and unsigned ones by asUInt. For floats the equality test
         * comes first, so 0.0 and -0.0 count as equal, which Float.compareTo alone would not give.
         */
        private fun order(a: TvmValue, b: TvmValue): Int = when (a.type) {
            TvmType.BOOL -> a.payload.compareTo(b.payload)
            TvmType.INT16, TvmType.INT32 -> a.asInt.compareTo(b.asInt)
            TvmType.UINT16, TvmType.UINT32 -> a.asUInt.compareTo(b.asUInt)
            TvmType.FLOAT32 -> if (a.asFloat == b.asFloat) 0 else a.asFloat.compareTo(b.asFloat)
        }


        /**
         * The right operand must be INT32, UINT32 or FLOAT32, and the left must match it in type
         * and scale10; integer results saturate instead of wrapping.
         */
        private fun arithmetic(opcode: Int) {
            val right = popType(TvmType.INT32, TvmType.UINT32, TvmType.FLOAT32)
            val left = pop()
            if (left.type != right.type || left.scale10 != right.scale10) {
                fail(TvmFaultKind.TYPE, "${left.type} with ${right.type}")
            }
            when (left.type) {
                TvmType.INT32 -> {
                    // INT32 works in Long and then clamps; example: 2000000000 + 2000000000 gives
                    // 2147483647, and MIN_VALUE / -1 gives MAX_VALUE.
                    val a = left.asInt.toLong()
                    val b = right.asInt.toLong()
                    val result = when (opcode) {
                        36 -> a + b
                        37 -> a - b
                        38 -> a * b
                        else -> if (b == 0L) divisionByZero(left.type).let { return } else a / b
                    }
                    push(TvmValue.i32(result.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()))
                }
                TvmType.UINT32 -> {
                    // UINT32 results below zero clamp to 0, so 3 - 5 gives 0.
                    val a = left.asUInt
                    val b = right.asUInt
                    val result = when (opcode) {
                        36 -> a + b
                        37 -> a - b
                        38 -> multiplySaturated(a, b)
                        else -> if (b == 0L) divisionByZero(left.type).let { return } else a / b
                    }
                    push(TvmValue.u32(result.coerceIn(0L, 0xFFFFFFFFL)))
                }
                TvmType.FLOAT32 -> {
                    val a = left.asFloat
                    val b = right.asFloat
                    val result = when (opcode) {
                        36 -> a + b
                        37 -> a - b
                        38 -> a * b
                        else -> if (b == 0.0f) divisionByZero(left.type).let { return } else a / b
                    }
                    push(finite(result))
                }
                else -> fail(TvmFaultKind.TYPE, "arithmetic on ${left.type}")
            }
        }

        /**
         * Pushes the type's zero in soft mode; callers return straight after, so nothing else is
         * pushed.
         */
        private fun divisionByZero(type: TvmType) {
            push(softFault(TvmFaultKind.DIV_ZERO, type.zero))
        }

        /**
         * Saturates at 0xFFFFFFFF before the product can overflow a Long; example: 65536 * 65536
         * exceeds 0xFFFFFFFF / 65536 = 65535, so the result is 0xFFFFFFFF.
         */
        private fun multiplySaturated(a: Long, b: Long): Long =
            if (a != 0L && b > 0xFFFFFFFFL / a) 0xFFFFFFFFL else a * b

        /**
         * NaN and infinity become 0.0 in soft mode; otherwise they abort the rule with MATH.
         */
        private fun finite(value: Float): TvmValue =
            if (value.isFinite()) {
                TvmValue.f32(value)
            } else {
                softFault(TvmFaultKind.MATH, TvmType.FLOAT32.zero, "non-finite float")
            }


        /**
         * Function numbers outside 1..17 fault even in soft mode; a non-finite result becomes a
         * soft MATH fault with 0.0.
         */
        private fun math1(fn: Int) {
            if (fn !in 1..17) {
                fail(TvmFaultKind.BAD_OPCODE, "MATH1 has no function $fn")
            }
            val x = popType(TvmType.FLOAT32).asFloat
            val result = TvmMath.unary(fn, x)
            if (result.isFinite()) {
                push(TvmValue.f32(result))
            } else {
                push(softFault(TvmFaultKind.MATH, TvmType.FLOAT32.zero, "${MathFn.name(fn)} of $x is not finite"))
            }
        }

        private fun math2(fn: Int) {
            if (fn !in 1..4) {
                fail(TvmFaultKind.BAD_OPCODE, "MATH2 has no function $fn")
            }
            // b is on top, so a is the operand pushed first.
            val b = popType(TvmType.FLOAT32).asFloat
            val a = popType(TvmType.FLOAT32).asFloat
            // function 1, the remainder, divides by b
            if (fn == 1 && b == 0.0f) {
                // A zero divisor counts as DIV_ZERO rather than MATH.
                divisionByZero(TvmType.FLOAT32)
                return
            }
            val result = TvmMath.binary(fn, a, b)
            if (result.isFinite()) {
                push(TvmValue.f32(result))
            } else {
                push(softFault(TvmFaultKind.MATH, TvmType.FLOAT32.zero, "${MathFn2.name(fn)} of $a and $b is not finite"))
            }
        }


        /**
         * Compares with this run's last write to the state, then the committed value. With no
         * previous value (first evaluation, or after resume) nothing fires, so an input that
         * starts high is not a rising edge.
         */
        private fun edge(rising: Boolean, state: Int) {
            val now = popType(TvmType.BOOL).asBool
            val last = edges[state] ?: edgeMemory[state]
            edges[state] = now
            val fired = last != null && if (rising) !last && now else last && !now
            push(TvmValue.bool(fired))
        }

        /**
         * Reset pops first because it was pushed last; set wins when both are true, otherwise
         * reset clears the held bit.
         */
        private fun latch(state: Int) {
            val reset = popType(TvmType.BOOL).asBool
            val set = popType(TvmType.BOOL).asBool
            val current = committedLatch(state)
            val next = set || current && !reset
            latchWrites[state] = next
            push(TvmValue.bool(next))
        }

        /**
         * Pops on, off, then x, all of one non-BOOL type and scale10. x at or above off gives
         * true, at or below on gives false, and in between keeps the last bit; example: off 10 and
         * on 5 give true for x 12, unchanged for x 7 and false for x 4.
         */
        private fun hysteresis(state: Int) {
            val on = pop()
            if (on.type == TvmType.BOOL) {
                fail(TvmFaultKind.TYPE, "HYSTERESIS on BOOL")
            }
            val off = pop()
            if (off.type != on.type || off.scale10 != on.scale10) {
                fail(TvmFaultKind.TYPE, "HYSTERESIS on ${off.type} with off ${on.type}")
            }
            val x = pop()
            if (x.type != on.type || x.scale10 != on.scale10) {
                fail(TvmFaultKind.TYPE, "HYSTERESIS x ${x.type} with off ${on.type}")
            }
            val next = when {
                order(x, off) >= 0 -> true
                order(x, on) <= 0 -> false
                else -> committedLatch(state)
            }
            latchWrites[state] = next
            push(TvmValue.bool(next))
        }

        /**
         * Reads this run's pending bit before the committed one; a state never written is false.
         */
        private fun committedLatch(state: Int): Boolean =
            latchWrites[state] ?: latches[state] ?: false


        /**
         * Operands pop as pt2 (only for two-preset types), pt1, reset (only for types that take
         * one), then IN, so the rule pushes IN first. With the value flag, elapsed is pushed as
         * INT32 after Q.
         */
        private fun timer(timerId: Int, type: Int) {
            if (!TvmTimer.isType(type)) {
                fail(TvmFaultKind.BAD_OPCODE, "TIMER has no type ${type.toLong() and MASK_32}")
            }
            val onDelay = if (TvmTimer.presets(type) == 2) preset() else 0L
            val onPreset = preset()
            val reset = if (TvmTimer.takesReset(type)) popType(TvmType.BOOL).asBool else false
            val input = popType(TvmType.BOOL).asBool
            // Starts from this run's earlier evaluation of the same timer, then committed memory,
            // then a fresh idle timer.
            val before = timerWrites[timerId] ?: timers[timerId] ?: TimerMemory()
            val engine = TimerExecution(before, now, onPreset, onDelay)
            val q = engine.run(type, input, reset)
            timerWrites[timerId] = engine.memory(type, input)
            push(TvmValue.bool(q))
            if (value) push(TvmValue.i32(engine.elapsed.toInt()))
        }

        /**
         * Negative presets count as 0.
         */
        private fun preset(): Long = popType(TvmType.INT32).asInt.toLong().coerceAtLeast(0L)

        /**
         * Pops preset, reset, down and up, so up is pushed first. A count step needs a previous
         * false input, so the first evaluation, or the first after resume, never counts an input
         * that is already true.
         */
        private fun counter(counterId: Int) {
            val preset = popType(TvmType.INT32).asInt
            val reset = popType(TvmType.BOOL).asBool
            val down = popType(TvmType.BOOL).asBool
            val up = popType(TvmType.BOOL).asBool
            val before = counterWrites[counterId] ?: counters[counterId] ?: CounterMemory()
            val next = TvmCounter.next(
                before.count,
                reset,
                before.lastUp == false && up,
                before.lastDown == false && down,
            )
            counterWrites[counterId] = CounterMemory(count = next, lastUp = up, lastDown = down)
            // Q stays false while reset is true; otherwise it shows whether the count has reached
            // preset.
            push(TvmValue.bool(!reset && next >= preset))
            if (value) push(TvmValue.i32(next))
        }


        /**
         * Example: 2.5 gives 3 and -2.5 gives -3; a result outside INT32 is a soft RANGE fault
         * yielding 0.
         */
        private fun roundToInt(value: Float): Int {
            // rounds half away from zero
            val rounded = if (value >= 0) floor(value + 0.5) else -floor(-value + 0.5)
            if (rounded < Int.MIN_VALUE.toDouble() || rounded > Int.MAX_VALUE.toDouble()) {
                return softFault(TvmFaultKind.RANGE, 0, "$value does not fit INT32")
            }
            return rounded.toInt()
        }


        /**
         * Returns the value to store, or null when a soft range fault drops it. BOOL, FLOAT32 and
         * INT32 targets need an exact type; INT16, UINT16 and UINT32 accept wider or signed
         * integer sources after a range check, and UINT32 keeps a UINT32 as it is.
         */
        private fun convertForStore(value: TvmValue, type: TvmType): TvmValue? {
            when (type) {
                TvmType.BOOL -> if (value.type != TvmType.BOOL) {
                    fail(TvmFaultKind.TYPE, "${value.type} into BOOL")
                }
                TvmType.FLOAT32 -> if (value.type != TvmType.FLOAT32) {
                    fail(TvmFaultKind.TYPE, "${value.type} into FLOAT32")
                }
                TvmType.INT32 -> when (value.type) {
                    TvmType.INT32 -> {}
                    else -> fail(TvmFaultKind.TYPE, "${value.type} into INT32")
                }
                TvmType.INT16 -> when (value.type) {
                    TvmType.INT16, TvmType.INT32 ->
                        return convertForStoreRanged(type, value.asInt.toLong())

                    else -> fail(TvmFaultKind.TYPE, "${value.type} into INT16")
                }
                TvmType.UINT32 -> when (value.type) {
                    TvmType.UINT32 -> {}
                    TvmType.INT32 ->
                        return convertForStoreRanged(type, value.asInt.toLong())

                    else -> fail(TvmFaultKind.TYPE, "${value.type} into UINT32")
                }
                TvmType.UINT16 -> when (value.type) {
                    TvmType.UINT16, TvmType.UINT32 ->
                        return convertForStoreRanged(type, value.asUInt)

                    TvmType.INT32 ->
                        return convertForStoreRanged(type, value.asInt.toLong())

                    else -> fail(TvmFaultKind.TYPE, "${value.type} into UINT16")
                }
            }
            return value
        }

        /**
         * Builds the target-type value once v lies inside TvmRange.of(type).
         */
        private fun convertForStoreRanged(type: TvmType, v: Long): TvmValue? {
            val range = TvmRange.of(type)
            if (v !in range) {
                return softFault(TvmFaultKind.RANGE, null, "$v does not fit $type")
            }
            return when (type) {
                TvmType.INT16 -> TvmValue.i16(v.toInt())
                TvmType.INT32 -> TvmValue.i32(v.toInt())
                TvmType.UINT16 -> TvmValue.u16(v.toInt())
                else -> TvmValue.u32(v)
            }
        }
    }

    companion object {
        const val MAX_STACK = 16

        /**
         * Tests whether x is within 1e-9 of a whole number, measured relative to |x| once |x|
         * exceeds 1. Example: 3.0000000001 differs by 1e-10, within 3e-9, so it is whole.
         */
        fun isWhole(x: Double): Boolean =
            abs(x - round(x)) <= maxOf(1.0, abs(x)) * 1e-9
    }
}
