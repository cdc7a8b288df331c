package com.cynonex.modbusclient.logic

/**
 * Compiles logic rules into TVM code, resolving tag ids through [tags].
 */
class LogicCompiler(private val tags: Map<String, LogicTag>) {

    /** Float bounds of a tag type's raw range. */
    private class RawBounds(val low: Float, val lowIncluded: Boolean, val high: Float)

    /** The variables holding a stepped tag's value and whether a step has set it. */
    private class StepSlots(val value: Int, val isSet: Int)

    /** Emits code through [asm] and records the compiled blocks, outputs and events. */
    private inner class Gen(
        private val asm: Asm,
        private val compiled: LinkedHashMap<String, CompiledBlock>,
        private val outputs: MutableList<CompiledOutput>,
        private val readTags: LinkedHashSet<String>,
        private val events: LinkedHashMap<Int, CompiledEvent>,
    ) {
        /**
         * Probe and event ids start at 0, state indexes at 1. The maps below are keyed by block
         * id.
         */
        private var probeIds = 0
        private var states = 0
        private var nextEvent = 0
        private val resultVar = HashMap<String, Int>()
        private val readyVar = HashMap<String, Int>()
        private val valueVar = HashMap<String, Int>()

        /** Stepped tags in [stepping] that no action in [actions] writes. */
        private fun levelsStanding(
            slots: Map<String, StepSlots>, stepping: Set<String>,
            actions: List<LogicAction>,
        ) = slots.keys.filter {
            // A tag that an action writes in this pass gets that write instead of its held value.
            it in stepping && actions.none { a -> a.tagId == it }
        }

        private fun levelsActs(
            slots: Map<String, StepSlots>, stepping: Set<String>,
            actions: List<LogicAction>,
        ) = actions.isNotEmpty() || levelsStanding(slots, stepping, actions).isNotEmpty()

        private fun levelsEmitLevels(
            gen: Gen, slots: Map<String, StepSlots>, stepping: Set<String>,
            actions: List<LogicAction>,
        ) {
            // Explicit writes are emitted before the held values of untouched stepped tags.
            actions.forEach { gen.emitWrite(it) }
            for (tagId in levelsStanding(slots, stepping, actions)) {
                gen.emitStanding(tagId, slots.getValue(tagId))
            }
        }

        /**
         * Returns false only when no code was emitted, leaving the pair to the caller.
         */
        private fun legacyLevels(a: LogicAction, b: LogicAction, already: Int): Boolean {
            val tag = tags.getValue(a.tagId)
            if (tag.isBit) {
                if (a.value.fromTag || b.value.fromTag || a.value.constant == b.value.constant)
                    return false // no pair of distinct constants to select between
                // Bit tag: the result itself, inverted when [a] writes 0.
                asm.emit(2, already)
                if (a.value.constant == 0.0) asm.emit(34)
                store(a.tagId)
                return true
            }
            val skip = asm.label()
            val joinL = asm.label()
            val end = asm.label()
            asm.emit(2, already)
            asm.jump(48, joinL)
            // Only the selected branch's source is quality-checked. A failing check jumps to skip,
            // past the shared store, so neither value is written.
            legacyLevelsGuard(skip, a.value)
            emitValue(asm, a.value, tag, ::variable)
            asm.jump(49, end)
            asm.mark(joinL)
            legacyLevelsGuard(skip, b.value)
            emitValue(asm, b.value, tag, ::variable)
            asm.mark(end)
            store(a.tagId)
            asm.mark(skip)
            return true
        }

        private fun legacyLevelsGuard(skip: Int, maybe: LogicValue) {
            // Skip the write unless a device-tag source has GOOD quality.
            if (maybe.fromTag &&
                !tags.getValue(maybe.tagId).internal) {
                asm.emit(
                    7,
                    variable(maybe.tagId),
                    TvmQuality.GOOD.mask,
                )
                asm.jump(48, skip)
            }
        }

        private fun emitWrite(action: LogicAction) {
            val tag = tags.getValue(action.tagId)
            val v = action.value
            // Availability gate - write nothing from a device tag without GOOD quality.
            val skip = asm.label()
            if (v.fromTag &&
                !tags.getValue(v.tagId).internal) {
                asm.emit(
                    7,
                    variable(v.tagId),
                    TvmQuality.GOOD.mask,
                )
                asm.jump(48, skip)
            }
            // For a bit tag, any constant other than exactly 1.0, such as 2.0 or 0.5, stores 0.
            if (tag.isBit) {
                if (v.fromTag) {
                    asm.emit(2, variable(v.tagId))
                } else {
                    // Bit tags take no scaling: store a raw 0/1.
                    asm.emit(6, 0, if (v.constant == 1.0) 1 else 0)
                }
            } else {
                emitValue(asm, v, tag, ::variable)
            }
            store(action.tagId)
            asm.mark(skip)
        }

        /** Writes a stepped tag's held value once a step has set it. */
        private fun emitStanding(tagId: String, slots: StepSlots) {
            val skip = asm.label()
            // Nothing is written until a step has set isSet.
            asm.emit(2, slots.isSet)
            asm.jump(48, skip)
            asm.emit(2, slots.value)
            // The held value is a float; convert it for non-float tags.
            if (tags.getValue(tagId).type != TvmType.FLOAT32) {
                asm.emit(27)
            }
            store(tagId)
            asm.mark(skip)
        }

        /**
         * When any action on [edge] is an event, emits the edge's step actions
         * and phone-only event calls, guarded by [cond].
         */
        private fun events(
            rule: RuleSource, block: LogicBlock, edge: Branch,
            actions: List<LogicAction>, cond: Int, slots: Map<String, StepSlots>,
        ) {
            if (actions.none { it.kind.isEvent }) return
            val done = asm.label()
            asm.emit(2, cond)
            // Each call takes a fresh state index starting at 1, so no two guarded edges share
            // one.
            asm.emit(if (edge == Branch.THEN) 74 else 75, ++states)
            asm.jump(48, done)
            // index counts every action on the edge, not only events, so CompiledEvent keeps the
            // action's position in the full list. Actions that are neither steps nor phone-only
            // emit nothing here.
            actions.forEachIndexed { index, action ->
                when {
                    action.kind == ActionKind.STEP ->
                        emitStep(action, slots.getValue(action.tagId))
                    action.kind.phoneOnly -> {
                        // Event ids run from 0 within one generator and key the events map.
                        val id = nextEvent++
                        events[id] = CompiledEvent(
                            id, rule.pageId, block.id, edge, index, action
                        )
                        asm.emit(72, id)
                    }
                }
            }
            asm.mark(done)
        }

        private fun emitStep(action: LogicAction, slots: StepSlots) {
            val tag = tags.getValue(action.tagId)
            val step = action.step
            // A constant step that is not a finite float emits nothing.
            if (!step.fromTag) {
                // A double constant beyond float range turns infinite here, so a step of 1e40 is
                // dropped.
                val s = step.constant.toFloat()
                if (s.isInfinite() || s.isNaN()) return
            }
            val skip = asm.label()
            val done = asm.label()
            // This is cleared first so the error check after the arithmetic sees only this step's
            // errors.
            clearErrorFlag()

            asm.emit(2, slots.value)
            loadEngineering(asm, tag, ::variable, true)
            loadEngineering(asm, tag, ::variable, true)
            pushOperand(step)
            asm.emit(if (action.up) 36 else 37, type = TvmType.FLOAT32, fastForwardBit = 1)

            pushOperand(action.limit)
            asm.emit(41, if (action.up) 3 else 4)
            asm.emit(41, if (action.up) 4 else 3)
            toRaw(tag)

            asm.emit(65, slots.value)
            if (step.fromTag) {
                pushOperand(step)
                asm.emit(5, 0, 0f.toRawBits())
                asm.emit(18, type = TvmType.FLOAT32)
            }
            asm.emit(8)
            asm.emit(34)
            if (step.fromTag) {
                asm.emit(32)
            }

            // Keep the stepped value inside the tag type's raw range.
            val bounds = rawBounds(tag.type!!)
            if (bounds != null) {
                asm.emit(2, slots.value)
                asm.emit(5, 0, bounds.low.toRawBits())
                asm.emit(if (bounds.lowIncluded) 19 else 18, type = TvmType.FLOAT32)
                asm.emit(32)
                asm.emit(2, slots.value)
                asm.emit(5, 0, bounds.high.toRawBits())
                asm.emit(20, type = TvmType.FLOAT32)
                asm.emit(32)
            }
            asm.jump(48, skip)

            drop(TvmType.FLOAT32)
            asm.emit(6, 0, 1)
            // isSet becomes 1 only on a step that passed every check, so emitStanding writes
            // nothing until one has.
            asm.emit(65, slots.isSet)
            asm.jump(49, done)

            asm.mark(skip)
            asm.emit(65, slots.value)
            asm.mark(done)
        }

        /**
         * Constant operands are clamped to ±Float.MAX_VALUE, so a limit of 1e40 becomes
         * 3.4028235e38 rather than infinity. emitStep drops infinite step constants before they
         * reach here.
         */
        private fun pushOperand(value: LogicValue) {
            if (value.fromTag) loadEngineering(
                asm,
                tags.getValue(value.tagId),
                ::variable,
                true
            )
            else asm.emit(
                5,
                0,
                value.constant.toFloat()
                    .coerceIn(-Float.MAX_VALUE, Float.MAX_VALUE)
                    .toRawBits()
            )
        }

        /**
         * Converts the engineering value on the stack to [tag]'s raw value:
         * subtract the offset, then divide by the scale. Returns whether any
         * conversion was emitted.
         */
        private fun toRaw(tag: LogicTag): Boolean {
            // With offset 10 and scale 0.5, engineering 30 becomes raw (30 - 10) / 0.5 = 40.
            // Offset 0 and scale 1 emit nothing.
            if (tag.offset != 0.0) {
                asm.emit(5, 0, tag.offset.toFloat().toRawBits())
                asm.emit(37, type = TvmType.FLOAT32, fastForwardBit = 1)
            }
            if (tag.scale != 1.0) {
                asm.emit(5, 0, tag.scale.toFloat().toRawBits())
                asm.emit(39, type = TvmType.FLOAT32, fastForwardBit = 1)
            }
            // convertMathOutput uses this to leave out the float error check when no conversion
            // was emitted.
            return tag.offset != 0.0 || tag.scale != 1.0
        }

        // ── Block kind: MATH ─────────────────────────────────────────────────

        /**
         * Generates one MATH block: readiness and quality gates on the inputs
         * the formula uses, the optional WHILE condition, the formula itself,
         * the optional output write and the error policy.
         */
        private fun mathBlock(
            rule: RuleSource, block: LogicBlock,
        ) {
            val math = block.math

            val ready = internal()
            readyVar[block.id] = ready

            val value = internal(TvmType.FLOAT32)
            valueVar[block.id] = value

            val rawResult = internal(TvmType.FLOAT32)
            val good = goodFlag(block)

            // The formula must already parse; a parse failure throws ClassCastException here.
            val ast = Formula.parse(math.formula) as FormulaParse.Ok

            // Only the inputs the formula references are dependencies.
            val tagDeps = LinkedHashSet<String>()
            val blockDeps = LinkedHashSet<String>()
            // Letters are sorted so dependencies are collected in a fixed order.
            for (letter in ast.letters.sorted()) {
                mathBlockDepend(tagDeps, blockDeps, block.inputs[letter])
            }
            // A condition is honoured only under WHILE and is ignored otherwise, even when set.
            val condition =
                math.condition?.takeIf { math.runWhen == RunWhen.WHILE }
            if (condition != null) mathBlockDepend(tagDeps, blockDeps, condition)

            val gated = gated(tagDeps)
            readTags.addAll(gated)
            val done = asm.label()
            val skip = asm.label()

            // Readiness and quality fail differently. An unready input jumps to done and leaves
            // value and good as they were. An input without GOOD quality jumps to skip and runs
            // the error policy.
            val readiness = readiness(ready, gated, blockDeps, done)
            if (gated.isNotEmpty()) qualityGate(gated, skip)

            // A false WHILE condition skips the evaluation.
            if (condition != null) {
                when (condition.source) {
                    InputSource.BLOCK ->
                        asm.emit(2, resultVar.getValue(condition.blockId))
                    InputSource.TAG ->
                        asm.emit(2, variable(condition.tagId))
                    else -> {}
                }
                if (condition.invert) asm.emit(34)
                // A false condition leaves value and good unchanged and bypasses the error policy.
                asm.jump(48, done)
            }

            // This is cleared right before the formula so only its own errors trigger the policy.
            clearErrorFlag()
            FormulaCodegen.emit(ast.expr, asm.floats()) { letter, _ ->
                loadMathInput(block.inputs[letter])
            }
            asm.emit(65, rawResult)

            // An evaluation error takes the error-policy path.
            asm.emit(8)
            asm.emit(34)
            asm.jump(48, skip)

            val output = if (math.writes) tags.getValue(math.outputTagId) else null

            if (output != null) {
                // A failed output conversion also lands on skip. Value is stored only after this
                // point, so value never changes when the write fails.
                convertMathOutput(rawResult, output, skip)
            }
            asm.emit(2, rawResult)
            asm.emit(65, value)
            if (good != null) {
                pushNamedGood(blockDeps)
                asm.emit(65, good)
            }

            asm.jump(49, done)
            asm.mark(skip)

            // Probe ids run from 0, one for each MATH block, and sit on the error path.
            val probe = probeIds++
            asm.probeNext(probe, TvmProbe.Kind.EXECUTED)

            if (good != null) {
                asm.emit(6, 0, 0)
                asm.emit(65, good)
            }

            when (math.onError) {
                MathPolicy.HOLD -> {
                    // Without a good flag, this path would otherwise emit nothing between the
                    // probe and done.
                    if (good == null) asm.emit(0)
                }
                MathPolicy.FALLBACK -> {
                    asm.emit(5, 0, math.fallback.toFloat().toRawBits())
                    asm.emit(65, value)
                    // The fallback is also written to the output tag.
                    if (output != null) {
                        // rawConstant must yield a value for the fallback here; a null throws.
                        val fallback = rawConstant(output, math.fallback)!!
                        pushConstant(asm, fallback.value)
                        store(output.id)
                    }
                }
                else -> {}
            }

            asm.mark(done)

            // mathOutputSlot is set only for internal outputs. Device outputs are listed in
            // outputs instead, with the refresh clamped to 0..3600 seconds, e.g. 7200 becomes
            // 3600.
            compiled[block.id] = CompiledBlock(
                rule.pageId, block.id, value,
                readiness, probe,
                emptyList(),
                value,
                kind = BlockKind.MATH,
                mathOutputSlot = output?.takeIf { it.internal }?.let { variable(it.id) },
            )

            // Device outputs are refreshed on the block's cadence.
            if (output != null && !output.internal) outputs.add(
                CompiledOutput(
                    variable(output.id),
                    output.id,
                    rule.pageId,
                    block.id,
                    math.refreshSeconds.coerceIn(
                        0,
                        3600
                    ),
                    block.manualTagId,
                )
            )
        }

        private fun mathBlockDepend(
            tagDeps: LinkedHashSet<String>, blockDeps: LinkedHashSet<String>, input: LogicInput,
        ) {
            when (input.source) {
                // An input of any other source adds no dependency.
                InputSource.BLOCK -> blockDeps.add(input.blockId)
                InputSource.TAG -> tagDeps.add(input.tagId)
                else -> {}
            }
        }

        /**
         * Pushes a math input as a float operand: a math block's value, a bit
         * block result or bit tag as 1/0, otherwise the tag's engineering value.
         */
        private fun loadMathInput(input: LogicInput) {
            when (input.source) {
                InputSource.BLOCK -> {
                    // Only mathBlock fills valueVar, so a missing entry marks a block without a
                    // value slot. Either way the referenced block must already be generated, or
                    // getValue throws.
                    val valueVar = valueVar[input.blockId]
                    if (valueVar != null) {  // a MATH input: its value
                        asm.emit(2, valueVar)
                    } else {
                        asOneOrZero(resultVar.getValue(input.blockId))
                    }
                }
                InputSource.TAG -> {
                    val tag = tags.getValue(input.tagId)
                    if (tag.isBit) {
                        asOneOrZero(variable(tag.id))
                    } else {
                        loadEngineering(asm, tag, ::variable, true)
                    }
                }
                else -> {}
            }
        }

        /** Materialise a truthy slot as the float32 operand 1.0 / 0.0. */
        private fun asOneOrZero(bit: Int) {
            val zero = asm.label()
            val end = asm.label()
            asm.emit(2, bit)
            asm.jump(48, zero)
            asm.emit(5, 0, 1f.toRawBits())
            asm.jump(49, end)
            asm.mark(zero)
            asm.emit(5, 0, 0f.toRawBits())
            asm.mark(end)
        }

        /**
         * Converts the formula result in [rawT] to [output]'s raw type and
         * stores it; a failed conversion goes to [done].
         */
        private fun convertMathOutput(rawT: Int, output: LogicTag, done: Int) {
            // Outputs must have a type. The caller passes its error-policy label as done.
            val type = output.type!!
            asm.emit(2, rawT)
            val ladder = toRaw(output)
            when (type) {
                TvmType.FLOAT32 -> {
                    // A float output is checked only when toRaw emitted a conversion.
                    if (ladder) dropOnError(TvmType.FLOAT32, done)
                    store(output.id)
                }
                else -> {
                    // Every non-float type is first converted to INT32.
                    asm.emit(27, fastForwardBit = 1)
                    dropOnError(TvmType.INT32, done)
                    // Narrower integer types: a checked store, leaving on an error.
                    if (type == TvmType.INT32) {
                        store(output.id)
                    } else {
                        store(output.id, 1)
                        asm.emit(8)
                        asm.emit(34)
                        asm.jump(48, done)
                    }
                }
            }
        }
    }
}
