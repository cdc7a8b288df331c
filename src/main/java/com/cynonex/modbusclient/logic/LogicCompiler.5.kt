package com.cynonex.modbusclient.logic

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class LogicCompiler(private val tags: Map<String, LogicTag>) {

    companion object {

        /**
         * Halves go away from zero: 2.5 gives 3 and -2.5 gives -3.
         */
        fun roundHalfAway(x: Double): Double =
            if (x >= 0) Math.floor(x + 0.5) else -Math.floor(-x + 0.5)

        fun halfAwayFromZero(x: Double): Double {
            val a = Math.abs(x)
            val f = Math.floor(a)
            val r = if (a - f >= 0.5) f + 1.0 else f
            return if (x < 0) -r else r
        }

        /**
         * 16-bit types compare as their 32-bit counterparts. widenOpcode supplies the conversion.
         */
        fun domain(type: TvmType): TvmType =
            when (type) {
                TvmType.INT16 -> TvmType.INT32
                TvmType.UINT16 -> TvmType.UINT32
                TvmType.INT32 -> TvmType.INT32
                TvmType.UINT32 -> TvmType.UINT32
                else -> type
            }

        /** The opcode that widens [type] into its [domain], or null when the two are already one type. */
        fun widenOpcode(type: TvmType): Int? =
            when (type) {
                TvmType.INT16 -> 0x16
                TvmType.UINT16 -> 0x17
                else -> null
            }

        fun compareOpcode(op: CompareOp): Int =
            when (op) {
                CompareOp.EQ -> 0x10
                CompareOp.NE -> 0x11
                CompareOp.GT -> 0x12
                CompareOp.GE -> 0x13
                CompareOp.LT -> 0x14
                CompareOp.LE -> 0x15
                // foldRange splits these into two single comparisons before any opcode is chosen.
                CompareOp.BETWEEN, CompareOp.OUTSIDE -> error("$op is two comparisons, not one opcode")
            }

        /**
         * Rewrite `tag op constant` as a comparison against the tag's raw value. A [Fold.Constant]
         * means the answer is fixed and there is nothing to test.
         */
        fun fold(
            tag: LogicTag,
            op: CompareOp,
            constant: Double,
        ): Fold {
            val type = tag.type ?: error("fold on an unusable tag")
            require(!op.isRange) { "$op has two limits; fold it with foldRange" }

            // The constant is mapped back to raw units. With offset 0 and scale 0.1, a constant of
            // 25 becomes a raw 250.
            var operand = (constant - tag.offset) / tag.scale
            // Dividing both sides by a negative scale reverses the order, so the sense must flip with it.
            var sense = if (tag.scale < 0) op.mirrored else op

            if (type == TvmType.FLOAT32) {
                val value = operand.toFloat()
                // An operand past the float range is beyond every raw value. GT or GE then holds
                // only when it lies below zero, and LT or LE only when it lies above.
                if (value.isInfinite() || operand.isNaN()) {
                    val above = operand > 0
                    val held =
                        when (sense) {
                            CompareOp.GT, CompareOp.GE -> !above
                            CompareOp.LT, CompareOp.LE -> above
                            CompareOp.EQ -> false
                            CompareOp.NE -> true
                            CompareOp.BETWEEN, CompareOp.OUTSIDE -> error("unreachable")
                        }
                    return Fold.Constant(held)
                }
                return Fold.Compare(sense, TvmValue.f32(value), null)
            }

            // An integer tag has no value between two that are adjacent, so a limit can be tightened
            // to a whole number without changing which values satisfy it.
            if (TikaVm.isWhole(operand)) operand = Math.rint(operand)
            // For an integer tag, a fractional limit is moved to the adjacent whole number on the
            // side that keeps the same set of values. GT 2.5 becomes GT 2, GE 2.5 becomes GE 3, LT
            // -2.5 becomes LT -2 and LE -2.5 becomes LE -3. EQ can never hold and NE always holds.
            if (operand != floor(operand)) {
                val fits: Pair<CompareOp, Double> =
                    when (sense) {
                        CompareOp.EQ -> return Fold.Constant(false)
                        CompareOp.NE -> return Fold.Constant(true)
                        CompareOp.GT -> CompareOp.GT to floor(operand)
                        CompareOp.GE -> CompareOp.GE to ceil(operand)
                        CompareOp.LT -> CompareOp.LT to ceil(operand)
                        CompareOp.LE -> CompareOp.LE to floor(operand)
                        CompareOp.BETWEEN, CompareOp.OUTSIDE -> error("unreachable")
                    }
                sense = fits.first
                operand = fits.second
            }

            val domain = domain(type)
            val range = TvmRange.of(domain)
            val low = range.first.toDouble()
            val high = range.last.toDouble()

            // A limit at or past an end of the domain range answers the test for every raw value.
            // GT high is never true, and GE low is always true.
            val fixed: Boolean? =
                when (sense) {
                    CompareOp.EQ -> if (operand < low || operand > high) false else null
                    CompareOp.NE -> if (operand < low || operand > high) true else null
                    CompareOp.GT -> when {
                        operand >= high -> false
                        operand < low -> true
                        else -> null
                    }
                    CompareOp.GE -> when {
                        operand > high -> false
                        operand <= low -> true
                        else -> null
                    }
                    CompareOp.LT -> when {
                        operand <= low -> false
                        operand > high -> true
                        else -> null
                    }
                    CompareOp.LE -> when {
                        operand < low -> false
                        operand >= high -> true
                        else -> null
                    }
                    CompareOp.BETWEEN, CompareOp.OUTSIDE -> error("unreachable")
                }
            fixed?.let { return Fold.Constant(it) }

            // The operand is whole and inside the domain range here, so the conversion to Int does
            // not wrap.
            val typed =
                if (domain == TvmType.INT32) TvmValue.i32(operand.toLong().toInt()) else TvmValue.u32(operand.toLong())
            return Fold.Compare(sense, typed, widenOpcode(type))
        }

        fun foldRange(
            tag: LogicTag,
            op: CompareOp,
            low: Double,
            high: Double,
        ): Fold {
            require(op.isRange) { "$op is not a range" }

            val between = op == CompareOp.BETWEEN
            val parts =
                if (between) {
                    listOf(fold(tag, CompareOp.GE, low), fold(tag, CompareOp.LE, high))
                } else {
                    listOf(fold(tag, CompareOp.LT, low), fold(tag, CompareOp.GT, high))
                }

            // Either half fixed at this value decides the whole pair.
            val short = !between
            // BETWEEN joins its halves with AND, so one half fixed false decides it. OUTSIDE joins
            // them with OR, so one half fixed true decides it.
            if (parts.any { it is Fold.Constant && it.value == short }) return Fold.Constant(short)

            val live = parts.filterIsInstance<Fold.Compare>()
            return when (live.size) {
                // No live half means both are fixed at the non-deciding value: true for BETWEEN,
                // false for OUTSIDE.
                0 -> Fold.Constant(between)
                // The other half is fixed at the non-deciding value, so this comparison alone
                // gives the answer.
                1 -> live.single()
                else -> Fold.Range(live[0], live[1], between)
            }
        }

        /**
         * True or false when the range check has the same answer for every value the tag can hold,
         * null when it has to be tested at run time.
         */
        fun rangeAnswer(
            tag: LogicTag,
            op: CompareOp,
            low: Double,
            high: Double,
        ): Boolean? {
            val direct = foldRange(tag, op, low, high)
            if (direct is Fold.Constant) return direct.value

            // OUTSIDE is the negation of BETWEEN over the same limits, so only the BETWEEN fold is
            // needed and the answer is inverted for OUTSIDE.
            val spanned = foldRange(tag, CompareOp.BETWEEN, low, high)
            // The fold above judges limits against the 32-bit domain; this pass uses the tag's own
            // type. For an INT16 tag, between -40000 and 40000 narrows to -32768..32767, so every
            // value is inside. Between 40000 and 50000 gives first 40000 above last 32767, so no
            // value is inside.
            if (spanned is Fold.Constant) return if (op == CompareOp.BETWEEN) spanned.value else !spanned.value

            val tests =
                when (spanned) {
                    is Fold.Compare -> listOf(spanned)
                    is Fold.Range -> listOf(spanned.low, spanned.high)
                    else -> throw NoWhenBranchMatchedException()
                }

            val type = tag.type ?: return null
            val floor: Double
            val ceiling: Double
            if (type == TvmType.FLOAT32) {
                floor = -Float.MAX_VALUE.toDouble()
                ceiling = Float.MAX_VALUE.toDouble()
            } else {
                val range = TvmRange.of(type)
                floor = range.first.toDouble()
                ceiling = range.last.toDouble()
            }
            var first = floor
            var last = ceiling
            // The raw limits of each remaining test narrow the span of values that the type can
            // hold.
            for (test in tests) {
                val bound = test.operand.number
                when (test.op) {
                    CompareOp.GE -> first = max(first, bound)
                    CompareOp.LE -> last = min(last, bound)
                    else -> return null
                }
            }
            // Limits that cross leave no value inside; limits still at the type's own bounds take in every value.
            val inside: Boolean
            if (first > last) {
                inside = false
            } else {
                // Limits that cut into the type's range leave the answer to the raw value.
                if (first != floor || last != ceiling) return null
                inside = true
            }
            return if (op == CompareOp.BETWEEN) inside else !inside
        }

        fun rangeText(
            name: String,
            op: CompareOp,
            low: Double,
            high: Double,
        ): String =
            if (op == CompareOp.BETWEEN) "$name between ${plain(low)} and ${plain(high)}"
            else "$name outside ${plain(low)} to ${plain(high)}"

        /**
         * Whole values under 1e15 print without ".0", so 25.0 gives "25". Larger or fractional
         * values use Double's own text.
         */
        fun plain(value: Double): String = if (value == floor(value) && abs(value) < 1e15) value.toLong().toString() else value.toString()
    }

    private inner class Gen(
        private val written: Set<String>,
    ) {
        private var counters = 0
        private var latchStates = 0
        private var probeIds = 0
        private var states = 0
        private var timers = 0
        val asm = Asm()
        private val bindings: MutableList<TvmBinding> = ArrayList()
        private val fieldVar = LinkedHashMap<String, Int>()
        private val internalVar = LinkedHashMap<String, Int>()
        private val internalWrites = LinkedHashSet<Int>()
        private val manualTags = LinkedHashMap<String, String>()
        private val hidden: MutableList<Int> = ArrayList()
        private var nextVar = 1
        private var nextEvent = 256
        private val tvmRules: MutableList<TvmRule> = ArrayList()
        private val rulePages = LinkedHashMap<Int, String>()
        private val compiled = LinkedHashMap<String, CompiledBlock>()
        private val outputs: MutableList<CompiledOutput> = ArrayList()
        private val ranges: MutableList<IntRange> = ArrayList()
        private val readTags = LinkedHashSet<String>()
        private val events = LinkedHashMap<Int, CompiledEvent>()
        private val resultVar = HashMap<String, Int>()
        private val readyVar = HashMap<String, Int>()
        private val valueVar = HashMap<String, Int>()
        private val goodVar = HashMap<String, Int>()
        private var needsGood: Set<String> = emptySet()

        /** The one register holding [tagId]'s value, allocated the first time anything touches it. */
        fun variable(tagId: String): Int {
            // One register is kept per tag. Numbers come from nextVar, which internal() draws from
            // too. A tag given a register must have a type.
            val tag = tags.getValue(tagId)
            return if (tag.internal) {
                internalVar.getOrPut(tagId) {
                    val v = nextVar++
                    bindings +=
                        TvmBinding(
                            v,
                            TvmSource.INTERNAL,
                            tag.type!!,
                            TvmAccess.RW
                        )
                    v
                }
            } else {
                fieldVar.getOrPut(tagId) {
                    val v = nextVar++
                    val access = if (tagId in written) TvmAccess.RW else TvmAccess.RO
                    bindings += TvmBinding(v, TvmSource.FIELD, tag.type!!, access)
                    v
                }
            }
        }

        private fun store(
            tagId: String,
            flags: Int = 0,
        ) {
            val slot = variable(tagId)
            if (tags.getValue(tagId).internal) {
                // Slots written here are recorded so internal writes can be told apart from reads.
                internalWrites += slot
                asm.emit(0x41, slot, flags = flags)
            } else {
                asm.emit(0x40, slot, flags = flags)
            }
        }

        /** The field tags of [dependsOn], in order. Internal ones are only given a register. */
        private fun gated(dependsOn: Set<String>): LinkedHashSet<String> {
            // Internal tags still get a register but are not counted as field dependencies.
            for (tagId in dependsOn) if (tags.getValue(tagId).internal) variable(tagId)
            return dependsOn.filterTo(LinkedHashSet()) { !tags.getValue(it).internal }
        }

        /** A hidden internal register of [type]. */
        fun internal(type: TvmType = TvmType.BOOL): Int {
            val v = nextVar++
            bindings += TvmBinding(v, TvmSource.INTERNAL, type, TvmAccess.RW)
            hidden += v
            return v
        }

        fun rule(
            ruleId: Int,
            rule: RuleSource,
        ) {
            val start = asm.code.size
            // These maps are keyed by block id and hold only the current rule's blocks.
            resultVar.clear()
            readyVar.clear()
            valueVar.clear()
            goodVar.clear()
            // Disabled blocks emit no code, and no other block can be gated on them.
            val blocks = rule.content.blocks.filter { it.enabled }
            needsGood = goodNeeded(blocks)
            for (block in blocks) {
                when (block.kind) {
                    BlockKind.LOGIC -> logicBlock(rule, block)
                    BlockKind.MATH -> mathBlock(rule, block)
                    BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS -> statefulBlock(rule, block)
                    else -> {}
                }
                manual(block)
            }
            asm.emit(0xFF)
            // Each rule's code runs from start through its closing 0xFF. The rule records the same
            // span as start and length.
            ranges += start until asm.code.size
            tvmRules += TvmRule(ruleId, start, asm.code.size - start)
            rulePages[ruleId] = rule.pageId
        }

        /**
         * Emits the test that skips to [end] unless [dependsOn] and [upstream] are ready, then marks
         * [ready] and returns the id of the probe placed there.
         */
        private fun readiness(
            ready: Int,
            dependsOn: Set<String>,
            upstream: Set<String>,
            end: Int,
        ): Int {
            // With no dependencies no test is emitted, so the block always reaches the probe and
            // marks itself ready.
            if (dependsOn.isNotEmpty() || upstream.isNotEmpty()) {
                asm.emit(0x02, ready)
                var count = 0
                for (tagId in dependsOn) {
                    asm.emit(0x07, variable(tagId), TvmQuality.READ_ONCE_MASK)
                    // 0x20 follows every value after the first, so n tests emit n-1 of it.
                    if (count++ > 0) asm.emit(0x20)
                }
                for (blockId in upstream) {
                    // getValue throws unless each upstream block was compiled earlier in this
                    // rule.
                    asm.emit(0x02, readyVar.getValue(blockId))
                    if (count++ > 0) asm.emit(0x20)
                }
                asm.emit(0x21)
                asm.jump(0x30, end)
            }
            val probe = probeIds++
            asm.probeNext(probe, TvmProbe.Kind.EXECUTED)
            asm.emit(0x06, 0, 1)
            asm.emit(0x41, ready)
            return probe
        }

        /** The blocks that stateful blocks name, directly or through the blocks they name in turn. */
        private fun goodNeeded(blocks: List<LogicBlock>): Set<String> {
            val byId = blocks.associateBy { it.id }
            val set = LinkedHashSet<String>()
            val deque = ArrayDeque<String>()

            fun need(names: List<String>) {
                // set.add skips names already seen, so cycles between blocks end the walk.
                for (name in names) if (set.add(name)) deque.addLast(name)
            }

            for (block in blocks.filter { it.isStateful }) need(namedBlocks(block))
            while (deque.isNotEmpty()) {
                val block = byId[deque.removeFirst()]
                // A name with no enabled block stays in the set but is not followed further.
                if (block != null) need(namedBlocks(block))
            }
            return set
        }
    }
}
