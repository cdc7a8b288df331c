package com.cynonex.modbusclient.logic

class LogicCompiler
private constructor(
    private val tags: Map<String, LogicTag>,
) {

    /** A number a stateful block reads, with where it is reported. */
    private class StateNumber(val value: LogicValue, val part: IssuePart, val what: String)

    /** Variables a STEP action keeps per target tag: the stepped value and whether it was set. */
    private class StepSlots(val value: Int, val isSet: Int)

    /** Generates the program and the tables that describe it. */
    private inner class Gen(
        private val asm: Asm,
        /** Block id → where it landed. */
        private val compiled: LinkedHashMap<String, CompiledBlock>,
        /** Outputs the program writes. */
        private val outputs: MutableList<CompiledOutput>,
        /** Tags the program reads. */
        private val readTags: LinkedHashSet<String>,
        /** Probe id → its event. */
        private val events: LinkedHashMap<Int, CompiledEvent>,
        /** Block id → the variable holding its result bit. */
        private val resultVar: HashMap<String, Int>,
        /** Block id → the variable holding its readiness bit. */
        private val readyVar: HashMap<String, Int>,
        /** Block id → the variable holding its value. */
        private val valueVar: HashMap<String, Int>,
    ) {
        private var counters = 0
        private var latchStates = 0
        private var probeIds = 0
        private var states = 0
        private var timers = 0

        /**
         * A block with state (timer, counter, latch, hysteresis): gates it on the quality of the tags and
         * blocks it reads, runs its state node, stores its result and value, then emits its actions.
         */
        private fun statefulBlock(rule: RuleSource, block: LogicBlock) {
            val result = internal()
            resultVar[block.id] = result
            val ready = internal()
            readyVar[block.id] = ready
            val good: Int? = goodFlag(block)
            val (thenList, elseList) = listsOf(block)
            val actions = thenList + elseList
            val roles = rolesRead(block)
            val numbers = numbersOf(block)
            val inputTags = LinkedHashSet<String>()
            val upstream = LinkedHashSet<String>()
            for ((index, role) in roles) {
                val input = roleInput(block, index) ?: continue
                when (input.source) {
                    InputSource.BLOCK -> upstream.add(input.blockId)
                    InputSource.TAG -> {
                        inputTags.add(input.tagId)
                        // Comparing a tag with a numeric tag also reads the operand tag, so its
                        // quality gates the block too.
                        if (role != InputRole.VALUE && input.comparesWithTag && tags.getValue(input.tagId).isNumeric) {
                            inputTags.add(input.operandTagId)
                        }
                    }
                    else -> {}
                }
            }
            // Numbers taken from tags are gated like wired inputs.
            for (number in numbers.filter { it.value.fromTag }) {
                inputTags.add(number.value.tagId)
            }
            val actionReads = LinkedHashSet<String>()
            for (action in actions) {
                actionReads.addAll(readsOf(action))
            }
            val gatedInputs = gated(inputTags)
            val gatedActions = gated(actionReads)
            val allReads = LinkedHashSet(gatedInputs)
            allReads.addAll(gatedActions)
            readTags.addAll(allReads)
            val slots = LinkedHashMap<String, StepSlots>()
            for (action in actions) {
                if (action.kind == ActionKind.STEP) {
                    // One slot pair is kept per target tag; getOrPut keeps the first pair when
                    // several STEP actions target the same tag.
                    slots.getOrPut(action.tagId) { StepSlots(internal(TvmType.FLOAT32), internal()) }
                }
            }
            val end = asm.label()
            val noData = asm.label()
            val readiness = readiness(ready, allReads, upstream, end)
            if (gatedInputs.isNotEmpty()) {
                qualityGate(gatedInputs, noData)
            }
            if (upstream.isNotEmpty()) {
                pushNamedGood(upstream)
                asm.jump(48, noData)
            }
            // Numeric inputs can fail while loading, so their error flag must start clear.
            val numericInputs = numbers.any { it.value.fromTag } ||
                roles.any { (index, role) ->
                    role == InputRole.VALUE && roleInput(block, index)?.source == InputSource.TAG
                }
            if (numericInputs) {
                clearErrorFlag()
            }
            val types = ArrayList<TvmType>()
            val probes = ArrayList<Int>()
            val value = block.valueTarget?.let { tags.getValue(it) }
            // The value flag is set only when the block has a value target.
            val valueFlags = if (value != null) 2 else 0
            var timer: Int? = null
            var counter: Int? = null

            /** Pushes the bool of input [index], false when unwired, and probes it. */
            fun role(index: Int) {
                val input = roleInput(block, index)
                if (input == null) {
                    asm.emit(6, 0, 0)
                } else {
                    emitInput(input)
                }
                // Probe ids are taken in push order, so probes lists them in input order.
                probes.add(probeIds++.also { asm.probeLast(it) })
                types.add(TvmType.BOOL)
            }

            when (block.kind) {
                BlockKind.LOGIC, BlockKind.MATH -> error("${block.kind} is not a stateful block")
                BlockKind.TIMER -> {
                    val type = block.timer.type
                    role(0)
                    if (type.usesReset) {
                        role(1)
                    }
                    pushTime(block.timer.time1)
                    types.add(TvmType.INT32)
                    if (type.usesTime2) {
                        pushTime(block.timer.time2)
                        types.add(TvmType.INT32)
                    }
                    if (numericInputs) {
                        dropAllOnError(types, noData)
                    }
                    // The pre-increment numbers timers from 1.
                    timer = ++timers
                    asm.emit(76, timer, type.code, flags = valueFlags)
                }
                BlockKind.COUNTER -> {
                    role(0)
                    role(1)
                    role(2)
                    pushPreset(block.counter.preset)
                    types.add(TvmType.INT32)
                    if (numericInputs) {
                        dropAllOnError(types, noData)
                    }
                    counter = ++counters
                    asm.emit(77, counter, flags = valueFlags)
                }
                BlockKind.LATCH -> {
                    role(0)
                    role(1)
                    // Latch and hysteresis share the states numbering; both also count in
                    // latchStates.
                    latchStates++
                    asm.emit(71, ++states)
                }
                BlockKind.HYSTERESIS -> {
                    val hysteresis = block.hysteresis
                    // A BELOW band runs as an ABOVE band on negated values.
                    val below = hysteresis.direction == HysteresisDirection.BELOW
                    // A hysteresis block must have input 0 wired, otherwise this throws.
                    val input = roleInput(block, 0)!!
                    when (input.source) {
                        InputSource.BLOCK -> asm.emit(2, valueVar.getValue(input.blockId))
                        InputSource.TAG -> loadEngineering(asm, tags.getValue(input.tagId), ::variable, true)
                        else -> {}
                    }
                    probes.add(probeIds++.also { asm.probeLast(it) })
                    if (below) {
                        negate()
                    }
                    // For BELOW, low 10 and high 20 push -10 then -20. The same value is still
                    // pushed first and second as in an ABOVE band, but on negated values.
                    pushLimit(if (below) hysteresis.low else hysteresis.high, below)
                    pushLimit(if (below) hysteresis.high else hysteresis.low, below)
                    // The input plus two limits. These types must match the stack so
                    // dropAllOnError can discard them.
                    types.addAll(listOf(TvmType.FLOAT32, TvmType.FLOAT32, TvmType.FLOAT32))
                    if (numericInputs) {
                        dropAllOnError(types, noData)
                    }
                    latchStates++
                    asm.emit(73, ++states)
                }
                else -> {}
            }
            if (value != null) {
                valueOutput(block, value)
            }
            val actionsBad = asm.label()
            if (gatedActions.isNotEmpty()) {
                qualityGate(gatedActions, actionsBad)
            }
            // The result is stored only after the action gate passes. On the actionsBad path the
            // bool is dropped instead.
            asm.emit(65, result)
            if (good != null) {
                // good is set true on this path and false on the no-data path.
                asm.emit(6, 0, 1)
                asm.emit(65, good)
            }
            events(rule, block, Branch.THEN, thenList, result, slots)
            events(rule, block, Branch.ELSE, elseList, result, slots)
            // With nothing that can fail (no gated inputs, upstream blocks, numeric loads or gated
            // actions), no no-data code or probe is emitted.
            val noDataProbe: Int? =
                if (gatedInputs.isEmpty() && upstream.isEmpty() && !numericInputs && gatedActions.isEmpty()) {
                    null
                } else {
                    val skip = asm.label()
                    // The normal path jumps over the no-data handling.
                    asm.jump(49, skip)
                    if (gatedActions.isNotEmpty()) {
                        asm.mark(actionsBad)
                        // actionsBad arrives with the result bool still pushed, so it is dropped
                        // before falling into the no-data code.
                        drop(TvmType.BOOL)
                    }
                    asm.mark(noData)
                    val probe = probeIds++
                    asm.probeNext(probe, TvmProbe.Kind.EXECUTED)
                    if (good != null) {
                        asm.emit(6, 0, 0)
                        asm.emit(65, good)
                    }
                    when (block.noData) {
                        NoDataPolicy.OUTPUT_FALSE -> {
                            asm.emit(6, 0, 0)
                            asm.emit(65, result)
                        }
                        NoDataPolicy.OUTPUT_TRUE -> {
                            asm.emit(6, 0, 1)
                            asm.emit(65, result)
                        }
                        // HOLD leaves result unwritten and skips levels.
                        NoDataPolicy.HOLD -> asm.jump(49, end)
                        else -> {}
                    }
                    asm.mark(skip)
                    probe
                }
            // This is reached by the normal path and by OUTPUT_FALSE/OUTPUT_TRUE, never by HOLD.
            levels(thenList, elseList, result, slots)
            asm.mark(end)
            val targets = actions.filter { it.kind.writesTag }.map { it.tagId }.distinct()
            deviceOutputs(rule, block, actions, targets)
            // An internal value tag is not an output; it is recorded as valueVariable instead.
            if (value != null && !value.internal) {
                outputs.add(
                    CompiledOutput(variable(value.id), value.id, rule.pageId, block.id, 0, block.manualTagId, true))
            }
            compiled[block.id] = CompiledBlock(
                rule.pageId,
                block.id,
                result,
                readiness,
                noDataProbe,
                probes,
                actions = compiledActions(thenList, elseList),
                kind = block.kind,
                timer = timer,
                counter = counter,
                valueVariable = value?.takeIf { it.internal }?.let { variable(it.id) },
            )
        }

        /** Pushes a timer time in milliseconds; a tag value in seconds is clamped to 0..2147483 first. */
        private fun pushTime(value: LogicValue) {
            if (!value.fromTag) {
                // A constant is given in seconds and rounded here, so 1.5 s becomes 1500 ms. It is
                // not clamped, and Kotlin's Double.toInt saturates at the Int range.
                asm.emit(1, 0, halfAwayFromZero(value.constant * 1000.0).toInt())
                return
            }
            loadEngineering(asm, tags.getValue(value.tagId), ::variable, true)
            asm.emit(5, 0, 0.0f.toRawBits())
            asm.emit(41, 4)
            // The upper limit of 2147483 s times 1000 gives about 2147483000 ms, which stays below
            // Int.MAX_VALUE (2147483647). The later integer step therefore cannot overflow.
            asm.emit(5, 0, 2.147483E6f.toRawBits())
            asm.emit(41, 3)
            asm.emit(5, 0, 1000.0f.toRawBits())
            asm.emit(38, type = TvmType.FLOAT32)
            asm.emit(27)
        }

        /** Pushes a counter preset; a tag value is clamped to 0..1e9 first. */
        private fun pushPreset(value: LogicValue) {
            if (!value.fromTag) {
                // A constant preset is truncated toward zero (2.9 becomes 2), and unlike a tag
                // value it is not limited to 0..1e9.
                asm.emit(1, 0, value.constant.toInt())
                return
            }
            loadEngineering(asm, tags.getValue(value.tagId), ::variable, true)
            asm.emit(5, 0, 0.0f.toRawBits())
            asm.emit(41, 4)
            asm.emit(5, 0, 1E9f.toRawBits())
            asm.emit(41, 3)
            asm.emit(40, 5)
            asm.emit(27)
        }

        /** Pushes a hysteresis limit as a float, negated for a BELOW band. */
        private fun pushLimit(value: LogicValue, negated: Boolean) {
            if (!value.fromTag) {
                val f = value.constant.toFloat()
                // The constant is negated at compile time, matching negate() on a tag value.
                asm.emit(5, 0, (if (negated) -f else f).toRawBits())
                return
            }
            loadEngineering(asm, tags.getValue(value.tagId), ::variable, true)
            if (negated) {
                negate()
            }
        }

        private fun negate() {
            asm.emit(5, 0, (-1.0f).toRawBits())
            asm.emit(38, type = TvmType.FLOAT32)
        }

        /** Stores the state node's value into tag [v], converted to the tag's type and scale. */
        private fun valueOutput(block: LogicBlock, v: LogicTag) {
            val type = v.type!!
            // An integer counter target with scale 1 and offset 0 takes the count as is, without
            // float conversion.
            if (block.kind == BlockKind.COUNTER && type != TvmType.FLOAT32 && v.scale == 1.0 && v.offset == 0.0) {
                store(v.id, 1)
                asm.emit(8)
                asm.emit(48, 0)
                return
            }
            val skip = asm.label()
            asm.emit(24)
            if (block.kind == BlockKind.TIMER) {
                // Timer values are divided by 1000, so 2500 ms becomes 2.5 s.
                asm.emit(5, 0, 1000.0f.toRawBits())
                asm.emit(39, type = TvmType.FLOAT32, flags = 1)
            }
            val converts = toRaw(v)
            if (type == TvmType.FLOAT32) {
                if (converts) {
                    dropOnError(TvmType.FLOAT32, skip)
                }
                store(v.id)
            } else {
                // Non-float targets are converted to integer here; a failed conversion skips the
                // store.
                asm.emit(27, flags = 1)
                dropOnError(TvmType.INT32, skip)
                if (type == TvmType.INT32) {
                    store(v.id)
                } else {
                    store(v.id, 1)
                    asm.emit(8)
                    asm.emit(48, 0)
                }
            }
            asm.mark(skip)
        }
    }
}
