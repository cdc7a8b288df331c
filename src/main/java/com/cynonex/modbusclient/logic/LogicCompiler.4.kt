package com.cynonex.modbusclient.logic

import kotlin.math.round

class LogicCompiler(
    private val tags: Map<String, LogicTag>,
    private val context: LogicContext
) {

    private enum class How { READ, WRITE, MANUAL }
    private class Use(val tagId: String, val part: IssuePart, val index: Int?, val how: How)

    // A gateway target written by a block, and where in the block it is written.
    private class Level(
        val rule: RuleSource,
        val block: LogicBlock,
        val tag: LogicTag,
        val part: IssuePart,
        val index: Int?
    )

    // Adds the read of a tag input; with withOperand, also the operand tag of a compare with a numeric tag.
    private fun addInputUses(
        compiler: LogicCompiler,
        list: MutableList<Use>,
        index: Int,
        input: LogicInput?,
        withOperand: Boolean
    ) {
        /**
         * Only set inputs read from a tag are uses. Constants and unset inputs add nothing.
         */
        if (input == null || !input.isSet() || input.source != InputSource.TAG) return
        addUse(list, input.tagId, IssuePart.INPUT, index, How.READ)
        // A compare with a numeric tag also reads the second one.
        if (withOperand && input.comparesWithTag) {
            val tag = compiler.tags[input.tagId]
            // The operand is added only when the first tag is known and numeric.
            if (tag != null && tag.isNumeric) {
                addUse(list, input.operandTagId, IssuePart.INPUT, index, How.READ)
            }
        }
    }

    // Adds the reads and writes of the THEN and ELSE actions; as outputs they are reported without an index.
    private fun addListUses(
        compiler: LogicCompiler,
        list: MutableList<Use>,
        thenActions: List<LogicAction>,
        elseActions: List<LogicAction>,
        asOutput: Boolean
    ) {
        for (branch in Branch.entries) {
            val options: List<LogicAction> = if (branch == Branch.THEN) thenActions else elseActions
            options.forEachIndexed { i, action ->
                val part: IssuePart =
                    if (!asOutput) compiler.partOf(branch)
                    else (if (branch == Branch.THEN) IssuePart.OUTPUT_TRUE else IssuePart.OUTPUT_FALSE)
                val index: Int? = if (asOutput) null else i
                for (tagId in compiler.readsOf(action)) {
                    addUse(list, tagId, part, index, How.READ)
                }
                if (action.kind.writesTag) {
                    addUse(list, action.tagId, if (asOutput) IssuePart.OUTPUT else compiler.partOf(branch), index, How.WRITE)
                }
            }
        }
    }

    // Reports internal tags that sit at one point: each is a separate variable, so what is written
    // through one is not seen through the other in the same scan.
    private fun checkInternalOverlap(rules: List<RuleSource>) {
        data class First(val rule: RuleSource, val block: LogicBlock, val use: Use)

        // The first use of each internal tag, where a report on it points.
        val first = LinkedHashMap<String, First>()
        val writers = HashSet<String>()
        val manualTagIds = HashSet<String>()
        // Disabled rules and blocks are skipped, so their uses neither add tags nor suppress
        // reports.
        for (source in rules.filter { it.content.enabled }) {
            for (block in source.content.blocks.filter { it.enabled }) {
                for (use in usesOf(block)) {
                    val tag = tags[use.tagId] ?: continue
                    if (!tag.internal) continue
                    // Only the first use is kept as the report spot, but every use still counts
                    // toward writers and manual tags.
                    if (first[use.tagId] == null) first[use.tagId] = First(source, block, use)
                    when (use.how) {
                        How.WRITE -> writers.add(use.tagId)
                        How.MANUAL -> manualTagIds.add(use.tagId)
                        else -> {}
                    }
                }
            }
        }

        // Pairs come in first-use order, and the later tag of each pair, list[i], is where the
        // report points.
        val list = first.values.toList()
        for (i in list.indices) {
            for (j in 0 until i) {
                val a = list[j].use.tagId
                val b = list[i].use.tagId
                if (!samePoint(a, b)) continue
                // Not reported when both are written, or when one is a manual tag and the other is written.
                if (a in writers && b in writers) continue
                if (a in manualTagIds && b in writers) continue
                if (b in manualTagIds && a in writers) continue

                val report = list[i]
                issue(
                    IssueCode.INTERNAL_OVERLAP, report.rule, report.block,
                    report.use.part, report.use.index,
                    "${tags.getValue(b).name} and ${tags.getValue(a).name} are internal tags at " +
                        "one point; each is a separate variable, so what is written through one is " +
                        "not seen through the other in the same scan"
                )
            }
        }
    }

    /**
     * Reports, once per gateway device, targets that no refreshed and guarded block keeps writing
     * when the phone stops.
     */
    private fun checkCommLoss(rules: List<RuleSource>) {
        val levels = ArrayList<Level>()
        val held = HashSet<String>()

        for (source in rules.filter { it.content.enabled }) {
            for (block in source.content.blocks.filter { it.enabled }) {
                // A block without a manual tag and with a refresh period keeps writing its targets.
                val refreshed = block.manualTagId.isEmpty() &&
                    block.refreshSeconds.coerceIn(0, 3600) > 0
                when (block.kind) {
                    BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS -> {
                        val (t, f) = listsOf(block)
                        // A target written in both THEN and ELSE is guarded.
                        val safeInThen = t.filter { it.kind == ActionKind.WRITE }.map { it.tagId }.toSet()
                        val safeInElse = f.filter { it.kind == ActionKind.WRITE }.map { it.tagId }.toSet()
                        for (branch in Branch.entries) {
                            for ((i, action) in (if (branch == Branch.THEN) t else f).withIndex()) {
                                if (action.kind != ActionKind.WRITE || action.tagId.isEmpty()) continue
                                checkCommLossLevel(this, levels, source, block, refreshed, held,
                                    action.tagId, partOf(branch), i,
                                    action.tagId in safeInThen && action.tagId in safeInElse)
                            }
                        }
                    }

                    // A single numeric output has no branches, so it counts as written in both.
                    BlockKind.MATH ->
                        if (block.math.writes) {
                            checkCommLossLevel(this, levels, source, block, refreshed, held,
                                block.math.outputTagId, IssuePart.MATH_OUTPUT, null, both = true)
                        }

                    BlockKind.LOGIC -> {
                        if (block.actions == null) {
                            if (block.output.writes) {
                                checkCommLossLevel(this, levels, source, block, refreshed, held,
                                    block.output.tagId, IssuePart.OUTPUT, null, both = true)
                            }
                        } else {
                            val (t, f) = listsOf(block)
                            val safeInThen = t.filter { it.kind == ActionKind.WRITE }.map { it.tagId }.toSet()
                            val safeInElse = f.filter { it.kind == ActionKind.WRITE }.map { it.tagId }.toSet()
                            for (branch in Branch.entries) {
                                for ((i, action) in (if (branch == Branch.THEN) t else f).withIndex()) {
                                    if (action.kind != ActionKind.WRITE || action.tagId.isEmpty()) continue
                                    checkCommLossLevel(this, levels, source, block, refreshed, held,
                                        action.tagId, partOf(branch), i,
                                        action.tagId in safeInThen && action.tagId in safeInElse)
                                }
                            }
                        }
                    }
                }
            }
        }

        // One report per device, not one per target.
        val branches = levels.map { commLossDevice(it.tag) }.distinct()
        for (device in branches) {
            // One guarded, refreshed write to any target of a device clears the whole device, even
            // if its other targets are unguarded.
            if (device in held) continue
            val members = levels.filter { commLossDevice(it.tag) == device }
            val spot = members.first()
            // Each block is named once.
            val byRule = members
                .distinctBy { it.rule.pageId to it.block.id }
                .joinToString(", ") { "${it.rule.name} \u2192 ${it.block.name}" }

            issue(
                IssueCode.COMM_UNGUARDED, spot.rule, spot.block, spot.part, spot.index,
                "${deviceName(spot.tag)} is written by $byRule, and nothing tells it when the phone " +
                    "stops: only the device can then make its outputs safe, and only if it keeps hearing " +
                    "from the phone. Give a block without a manual tag a WRITE to one of these targets in " +
                    "both THEN and ELSE and a refresh period, and set the device's own communication " +
                    "watchdog; the phone does not refresh a target in MANUAL, nor in a scan that requests " +
                    "nothing for it"
            )
        }
    }

    // Targets are grouped by the device of their point, or by tag when there is none.
    private fun commLossDevice(tag: LogicTag): String {
        // A tag with no point, or a point with no device, forms its own group keyed by its id.
        val point = tag.point ?: return "tag:${tag.id}"
        return point.device ?: "tag:${tag.id}"
    }

    private fun deviceName(tag: LogicTag): String {
        val point = tag.point ?: return "The device of ${tag.name}"
        val slave = "Slave ${point.unit}"
        // Falls back to the raw gateway id when the gateway has no name.
        val name = context.gateways[point.gatewayId] ?: point.gatewayId
        return "$slave on $name"
    }

    private fun checkCommLossLevel(
        compiler: LogicCompiler,
        list: MutableList<Level>,
        source: RuleSource,
        block: LogicBlock,
        refreshed: Boolean,
        held: MutableSet<String>,
        tagId: String,
        part: IssuePart,
        index: Int?,
        both: Boolean
    ) {
        // Unknown tag ids and tags not on a gateway are ignored, and they add no level.
        val tag = compiler.tags[tagId]
        val gatewayTag = if (tag != null && tag.onGateway) tag else null
        if (gatewayTag == null) return

        list.add(Level(source, block, gatewayTag, part, index))
        // Both conditions are needed: a refreshed block writing in only one branch, or an
        // unrefreshed guarded write, does not hold the device.
        if (both && refreshed) {
            held.add(commLossDevice(gatewayTag))
        }
    }

    private fun actionLists(block: LogicBlock): Pair<List<LogicAction>, List<LogicAction>> =
        block.actionLists(tags)

    private fun listsOf(block: LogicBlock): Pair<List<LogicAction>, List<LogicAction>> {
        val rows = block.actions
        // Without an action table both lists are empty, so such blocks write no branch targets
        // here.
        return if (rows != null) Pair(rows.then, rows.otherwise) else Pair(emptyList(), emptyList())
    }

    /** Everything the block may write, by the tag id it writes it to. */
    private fun targetsOf(block: LogicBlock): List<String> {
        val (t, f) = actionLists(block)
        val actionTargets = (t + f).filter { it.kind.writesTag }.map { it.tagId }
        val numericTargets = when (block.kind) {
            BlockKind.LOGIC, BlockKind.LATCH, BlockKind.HYSTERESIS -> emptyList()
            BlockKind.MATH -> listOf(block.math.outputTagId)
            // A timer or counter without a value target adds nothing.
            BlockKind.TIMER, BlockKind.COUNTER -> listOfNotNull(block.valueTarget)
        }
        // Empty ids are dropped and a tag written in several places is listed once.
        return (actionTargets + numericTargets).filter { it.isNotEmpty() }.distinct()
    }

    private fun rawConstant(destination: LogicTag, constant: Double): RawConstant? {
        val dtype = destination.type ?: return null
        // The constant is turned into the raw register value, for example 25.0 with offset 5 and
        // scale 0.5 gives 40. A scale of 0 gives an infinite or NaN result, so null.
        val raw = (constant - destination.offset) / destination.scale
        if (raw.isInfinite() || raw.isNaN()) return null

        if (dtype == TvmType.FLOAT32) {
            // A finite double can still overflow a float, for example 1e40.
            val value = raw.toFloat()
            // Only a finite value is kept.
            if (value.isInfinite() || value.isNaN()) return null
            return RawConstant(TvmValue.f32(value), false)
        }

        // A near-whole result snaps to the whole number; anything else rounds half away from zero.
        val whole = TikaVm.isWhole(raw)
        // For example 2.5 becomes 3 and -2.5 becomes -3. The second RawConstant field is true only
        // when such rounding changed the value.
        val rounded = if (whole) round(raw) else Companion.roundHalfAway(raw)
        val range = TvmRange.of(dtype)
        // A value outside the raw range of the type gives null rather than wrapping.
        if (rounded < range.first || rounded > range.last) return null
        val value = when (dtype) {
            // INT16 is also stored as i32. Only the range check above keeps it within 16 bits.
            TvmType.INT16, TvmType.INT32 -> TvmValue.i32(rounded.toLong().toInt())
            else -> TvmValue.u32(rounded.toLong())
        }
        return RawConstant(value, !whole)
    }

    /**
     * Whether an input in this role must be set for the block kind.
     */
    private fun requiredRole(kind: BlockKind, role: InputRole) = when (kind) {
        BlockKind.LOGIC, BlockKind.MATH -> false
        BlockKind.TIMER -> role == InputRole.IN
        BlockKind.COUNTER -> role == InputRole.UP
        BlockKind.LATCH, BlockKind.HYSTERESIS -> true
    }

    private fun roleInput(block: LogicBlock, index: Int): LogicInput? =
        block.inputs.getOrNull(index)?.takeIf { it.isSet() }

    private class StateNumber(val value: LogicValue, val part: IssuePart, val what: String)

    private fun numbersOf(block: LogicBlock): List<StateNumber> = when (block.kind) {
        BlockKind.LOGIC, BlockKind.MATH, BlockKind.LATCH -> emptyList()
        BlockKind.TIMER -> listOfNotNull(
            StateNumber(block.timer.time1, IssuePart.TIME1, "Time 1"),
            if (block.timer.type.usesTime2) StateNumber(block.timer.time2, IssuePart.TIME2, "Time 2") else null
        )
        BlockKind.COUNTER -> listOf(StateNumber(block.counter.preset, IssuePart.PRESET, "The preset"))
        BlockKind.HYSTERESIS -> listOf(
            StateNumber(block.hysteresis.high, IssuePart.HIGH, "The high limit"),
            StateNumber(block.hysteresis.low, IssuePart.LOW, "The low limit")
        )
    }

    /** The roles a block reads, with the index of each. */
    private fun rolesRead(block: LogicBlock) = block.kind.roles.withIndex().filter {
        // A timer whose type does not use a reset does not read that input.
        !(block.kind == BlockKind.TIMER && it.value == InputRole.RESET && !block.timer.type.usesReset)
    }.map { it.index to it.value }
}
