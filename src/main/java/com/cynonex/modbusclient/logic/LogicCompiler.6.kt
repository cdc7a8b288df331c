package com.cynonex.modbusclient.logic

/**
 * Every tag id a block references is looked up with getValue, so it must be present in tags.
 */
public class LogicCompiler(private val tags: Map<String, LogicTag>) {

    private class StepSlots(val value: Int, val isSet: Int)

    /**
     * The insertion-ordered collections make outputs, reads and events come out in the same order
     * as the blocks and actions.
     */
    private inner class Gen {
        private var probeIds = 0
        private val asm = Asm()
        private val manualTags = LinkedHashMap<String, String>()
        private val compiled = LinkedHashMap<String, CompiledBlock>()
        private val outputs = mutableListOf<CompiledOutput>()
        private val readTags = LinkedHashSet<String>()
        private val events = LinkedHashMap<Int, CompiledEvent>()

        /**
         * These maps are filled as blocks compile. Before a block that names an upstream block,
         * that upstream block must be compiled, or getValue throws.
         */
        private val resultVar = HashMap<String, Int>()
        private val readyVar = HashMap<String, Int>()
        private val valueVar = HashMap<String, Int>()
        private val goodVar = HashMap<String, Int>()
        private var needsGood: Set<String> = emptySet()

        /** Allocates a good-flag variable for a block whose quality is needed downstream. */
        private fun goodFlag(block: LogicBlock): Int? =
            if (block.id in needsGood) internal().also { goodVar[block.id] = it } else null

        /**
         * Pushes the combined good flags of the named upstream blocks; with no upstream block
         * it pushes true.
         */
        private fun pushNamedGood(named: Collection<String>) {
            if (named.isEmpty()) {
                asm.emit(6, 0, 1)
                return
            }
            named.forEachIndexed { index, id ->
                asm.emit(2, goodVar.getValue(id))
                // With n flags this combines n-1 times; the first flag is only pushed.
                if (index > 0) asm.emit(32)
            }
        }

        private fun manual(block: LogicBlock) {
            // An empty manual tag id records nothing.
            val tagId = block.manualTagId.ifEmpty { return }
            manualTags[block.id] = tagId
            // An internal manual tag gets a variable; a device one joins the read set.
            if (tags.getValue(tagId).internal) variable(tagId) else readTags += tagId
        }

        private fun dropAllOnError(types: List<TvmType>, policy: Int) {
            val proceed = asm.label()
            asm.emit(8)
            asm.jump(48, proceed)
            // The types are dropped last-first, the reverse of the order in the list.
            for (type in types.asReversed()) drop(type)
            asm.jump(49, policy)
            asm.mark(proceed)
        }

        private fun qualityGate(dependsOn: Set<String>, fallback: Int) {
            dependsOn.forEachIndexed { index, tagId ->
                asm.emit(7, variable(tagId), TvmQuality.GOOD.mask)
                if (index > 0) asm.emit(32)
            }
            asm.jump(48, fallback)
        }

        private fun clearErrorFlag() {
            asm.emit(8)
            asm.emit(48, 0)
        }

        private fun drop(type: TvmType) {
            pushConstant(asm, type.zero)
            asm.emit(16, type = type)
            asm.emit(48, 0)
        }

        private fun dropOnError(type: TvmType, policy: Int) {
            val proceed = asm.label()
            asm.emit(8)
            asm.jump(48, proceed)
            drop(type)
            asm.jump(49, policy)
            asm.mark(proceed)
        }

        private fun logicBlock(rule: RuleSource, block: LogicBlock) {
            val result = internal().also { resultVar[block.id] = it }
            val ready = internal().also { readyVar[block.id] = it }
            val good = goodFlag(block)
            val (thenActions, elseActions) = actionLists(block)
            val allActions = thenActions + elseActions

            // Tags the block reads directly, and the upstream blocks it names.
            val dataTags = LinkedHashSet<String>()
            val named = LinkedHashSet<String>()
            for (input in block.inputs) when (input.source) {
                InputSource.BLOCK -> named += input.blockId
                InputSource.TAG -> {
                    dataTags += input.tagId
                    // An operand tag is read only when the input tag is numeric.
                    if (input.comparesWithTag && tags.getValue(input.tagId).isNumeric) dataTags += input.operandTagId
                }
                else -> Unit
            }
            for (action in allActions) dataTags += readsOf(action)
            val dependsOn = gated(dataTags)
            readTags += dependsOn

            // Produced tags are distinct and kept in first-appearance order, THEN before ELSE.
            val producedTags = allActions
                .filter { it.kind.writesTag }
                .map { it.tagId }
                .distinct()

            // One pair of slots per distinct STEP target.
            val stepSlots = LinkedHashMap<String, StepSlots>()
            // getOrPut shares one FLOAT32 value slot and one set-flag among all STEP actions on
            // the same tag.
            for (action in allActions) if (action.kind == ActionKind.STEP) {
                stepSlots.getOrPut(action.tagId) { StepSlots(internal(TvmType.FLOAT32), internal()) }
            }

            val end = asm.label()
            val readyGate = readiness(ready, dependsOn, named, end)

            // Without good data on every read tag the block jumps to its no-data policy.
            val noDataExit = asm.label()
            // With no read tags there is nothing to test, so qualityGate is never called with an
            // empty set.
            val gated = dependsOn.isNotEmpty()
            if (gated) qualityGate(dependsOn, noDataExit)

            // Each input is probed, then combined with the previous ones by the gate.
            val inputProbes = block.inputs.mapIndexed { index, input ->
                emitInput(input)
                // Probe ids are taken in input order, so inputProbes[i] belongs to
                // block.inputs[i].
                val probe = probeIds++
                asm.probeLast(probe)
                // The first input is left alone. Each later input is combined with the running
                // value using the gate's combiner.
                if (index > 0) asm.emit(combiner(block.gate))
                probe
            }
            if (block.gate.negated) asm.emit(34)
            if (good != null) {
                pushNamedGood(named)
                asm.emit(65, good)
            }

            var readyProbe: Int? = null

            // The no-data policy: marks the block executed, clears its good flag and applies
            // the configured fallback.
            fun policy() {
                val probe = probeIds++
                readyProbe = probe
                asm.probeNext(probe, TvmProbe.Kind.EXECUTED)
                if (good != null) {
                    // The good flag is cleared on the no-data path, so downstream blocks see this
                    // block as not good.
                    asm.emit(6, 0, 0)
                    asm.emit(65, good)
                }
                when (block.noData) {
                    NoDataPolicy.OUTPUT_FALSE -> asm.emit(6, 0, 0)
                    NoDataPolicy.OUTPUT_TRUE -> asm.emit(6, 0, 1)
                    // HOLD jumps straight to the end label, skipping the result store and the
                    // levels, so the result keeps its previous value.
                    NoDataPolicy.HOLD -> asm.jump(49, end)
                    else -> Unit
                }
            }

            // With events, the result is stored before the events run, and the no-data path sits
            // after them, so on missing data the events are skipped entirely.
            if (allActions.any { it.kind.isEvent() }) {
                asm.emit(65, result)
                events(rule, block, Branch.THEN, thenActions, result, stepSlots)
                events(rule, block, Branch.ELSE, elseActions, result, stepSlots)
                if (gated) {
                    val proceed = asm.label()
                    asm.jump(49, proceed)
                    asm.mark(noDataExit)
                    policy()
                    // Under HOLD this store would never be reached, because policy() has already
                    // jumped to the end label.
                    if (block.noData != NoDataPolicy.HOLD) asm.emit(65, result)
                    asm.mark(proceed)
                }
            } else {
                if (gated) {
                    val proceed = asm.label()
                    asm.jump(49, proceed)
                    asm.mark(noDataExit)
                    policy()
                    asm.mark(proceed)
                }
                asm.emit(65, result)
            }
            levels(thenActions, elseActions, result, stepSlots)
            asm.mark(end)

            deviceOutputs(rule, block, allActions, producedTags)
            val bundle = if (block.actions != null) compiledActions(thenActions, elseActions) else emptyList()
            // Without an action list, a single internal produced tag is exposed by its variable.
            val internalOutput = if (block.actions == null) {
                producedTags.singleOrNull()
                    ?.takeIf { tags.getValue(it).internal }
                    ?.let { variable(it) }
            } else {
                null
            }
            compiled[block.id] = CompiledBlock(
                pageId = rule.pageId,
                blockId = block.id,
                result = result,
                ready = readyGate,
                readyProbe = readyProbe,
                inputProbes = inputProbes,
                actions = bundle,
                stampCell = internalOutput,
            )
        }

        // ---- device outputs --------------------------------------------------------------

        /**
         * Registers an output for every device tag the block produces. A tag written by a WRITE
         * action carries the block's refresh interval, clamped to 0..3600 seconds; any other
         * carries 0.
         */
        private fun deviceOutputs(rule: RuleSource, block: LogicBlock, all: List<LogicAction>, targets: List<String>) {
            // For example, 7200 becomes 3600 and -5 becomes 0.
            val refresh = block.refreshSeconds.coerceIn(0, 3600)
            val written = all.filter { it.kind == ActionKind.WRITE }.map { it.tagId }.toSet()
            for (tagId in targets) {
                val tag = tags.getValue(tagId)
                // Internal tags never produce a device output.
                if (!tag.internal) outputs += CompiledOutput(variable(tagId), tagId, rule.pageId, block.id, if (tagId in written) refresh else 0, block.manualTagId)
            }
        }

        /** One record per tag-writing action, THEN branch first, keeping each action's index. */
        private fun compiledActions(thenList: List<LogicAction>, elseList: List<LogicAction>):
            List<CompiledAction> = buildList {
                for ((branch, list) in listOf(Branch.THEN to thenList, Branch.ELSE to elseList)) {
                    // The index counts every action in the branch, not only tag-writing ones.
                    // Recorded indices can therefore have gaps.
                    for ((index, action) in list.withIndex()) {
                        if (action.kind.writesTag) add(CompiledAction(branch, index, variable(action.tagId)))
                    }
                }
            }

        private fun emitInput(input: LogicInput) {
            when (input.source) {
                InputSource.BLOCK -> {
                    // An upstream block with a stored value is compared as a number; otherwise
                    // its result bit is read.
                    val value = valueVar[input.blockId]
                    if (value != null) {
                        emitValueComparison(value, input)
                    } else {
                        asm.emit(2, resultVar.getValue(input.blockId))
                        if (input.invert) asm.emit(34)
                    }
                }
                InputSource.TAG -> {
                    val tag = tags.getValue(input.tagId)
                    if (tag.isBit) {
                        asm.emit(2, variable(tag.id))
                        if (input.invert) asm.emit(34)
                    } else if (input.comparesWithTag) {
                        emitTagComparison(asm, tag, tags.getValue(input.operandTagId), input.op, ::variable)
                    } else {
                        val fold = if (input.op.isRange()) {
                            foldRange(tag, input.op, input.constant, input.constantHigh)
                        } else {
                            fold(tag, input.op, input.constant)
                        }
                        when (fold) {
                            is Fold.Constant -> asm.emit(6, 0, if (fold.value) 1 else 0)
                            is Fold.Compare -> emitCompare(asm, tag, fold, ::variable)
                            is Fold.Range -> {
                                emitCompare(asm, tag, fold.low, ::variable)
                                emitCompare(asm, tag, fold.high, ::variable)
                                asm.emit(if (fold.between) 32 else 33)
                            }
                            else -> Unit
                        }
                    }
                }
                else -> Unit
            }
        }

        private fun emitValueComparison(value: Int, input: LogicInput) {
            if (input.op.isRange()) {
                // BETWEEN tests value >= low and value <= high. The other range op tests the
                // complements, value < low and value > high.
                val between = input.op == CompareOp.BETWEEN
                floatCompare(value, if (between) CompareOp.GE else CompareOp.LT, input.constant)
                floatCompare(value, if (between) CompareOp.LE else CompareOp.GT, input.constantHigh)
                asm.emit(if (between) 32 else 33)
            } else {
                floatCompare(value, input.op, input.constant)
            }
        }

        /**
         * Compares a stored value with a constant at FLOAT32. A constant that is infinite as a
         * float folds to a fixed bit.
         */
        private fun floatCompare(value: Int, op: CompareOp, constant: Double) {
            // A double beyond FLOAT32 range becomes infinite here, e.g. 1e40 gives +Infinity. The
            // bit is then the same for every finite value, so 0.0 stands in for the value.
            val rhs = constant.toFloat()
            if (rhs.isInfinite()) {
                asm.emit(6, 0, if (op.holds(0.0, rhs)) 1 else 0)
                return
            }
            asm.emit(2, value)
            // The constant is pushed as its raw FLOAT32 bits.
            asm.emit(5, 0, rhs.toRawBits())
            asm.emit(compareOpcode(op), type = TvmType.FLOAT32)
        }

        // ---- levels (IF ... ELSE ...) ----------------------------------------------------

        /**
         * Emits the WRITE actions of the branch the result selects, unless a single shared
         * target is handled by the legacy form, then the standing values of the STEP targets
         * that no WRITE action covers.
         */
        private fun levels(thenList: List<LogicAction>, elseList: List<LogicAction>, result: Int, slots: Map<String, StepSlots>) {
            val tThen = thenList.filter { it.kind == ActionKind.WRITE }
            val tElse = elseList.filter { it.kind == ActionKind.WRITE }
            val tags = (tThen + tElse).map { it.tagId }.toSet()

            val singlePair = tThen.singleOrNull()
            val singleElse = tElse.singleOrNull()
            // The legacy form is tried only when each branch has exactly one WRITE and both target
            // the same tag. If legacyLevels returns false, the general form below is used instead.
            if (singlePair == null || singleElse == null || singlePair.tagId != singleElse.tagId ||
                !legacyLevels(singlePair, singleElse, result)
            ) {
                val join = asm.label()
                // Both branches act: if/else on the result. Only THEN acts: skip when the result
                // is false. Only ELSE acts: the result is inverted first.
                if (levelsActs(slots, tags, tThen) && levelsActs(slots, tags, tElse)) {
                    val elseLabel = asm.label()
                    asm.emit(2, result)
                    asm.jump(48, elseLabel)
                    levelsEmitLevels(this, slots, tags, tThen)
                    asm.jump(49, join)
                    asm.mark(elseLabel)
                    levelsEmitLevels(this, slots, tags, tElse)
                } else if (levelsActs(slots, tags, tThen)) {
                    asm.emit(2, result)
                    asm.jump(48, join)
                    levelsEmitLevels(this, slots, tags, tThen)
                } else if (levelsActs(slots, tags, tElse)) {
                    asm.emit(2, result)
                    asm.emit(34)
                    asm.jump(48, join)
                    levelsEmitLevels(this, slots, tags, tElse)
                }
                asm.mark(join)
            }
            // STEP targets that no WRITE covers get their standing value after the join on every
            // pass, including when the legacy form was used.
            for (tagId in slots.keys.filter { it !in tags }) {
                emitStanding(tagId, slots.getValue(tagId))
            }
        }
    }
}
