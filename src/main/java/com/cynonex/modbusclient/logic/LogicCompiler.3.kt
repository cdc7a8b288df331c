package com.cynonex.modbusclient.logic

import kotlin.math.floor

// This file shows part 3 of 10 of the LogicCompiler class. This part holds the checks on value inputs,
// numbers, value outputs and manual tags, the checks for tags written by more than one place, and the
// collection of the tags each block reads and writes.
//
// Members used here that are declared in other parts:
//   private fun issue(code: IssueCode, rule: RuleSource, block: LogicBlock, part: IssuePart, index: Int?, message: String)
//   private val LogicTag.canBeWritten: Boolean
//   private fun usableTag(id: String, rule: RuleSource, block: LogicBlock, part: IssuePart, index: Int?, what: String, read: Boolean): LogicTag?  (read has a default)
//   private fun blockRef(id: String, rule: RuleSource, block: LogicBlock, position: Int, part: IssuePart, index: Int?, what: String): LogicBlock?
//   private fun widgetAlsoWrites(source: RuleSource, block: LogicBlock, tag: LogicTag, part: IssuePart, index: Int?, flag: Boolean)  (flag has a default)
//   private fun partOf(branch: Branch): IssuePart
//   private fun actionName(branch: Branch, i: Int): String
//   private fun samePoint(a: String, b: String): Boolean
//   private fun usesInput(list: MutableList<Use>, i: Int, input: LogicInput?, z: Boolean)
//   private fun usesLists(list: MutableList<Use>, list1: List<LogicAction>, list2: List<LogicAction>, z: Boolean)
//   private fun actionLists(block: LogicBlock): Pair<List<LogicAction>, List<LogicAction>>
//   private fun listsOf(block: LogicBlock): Pair<List<LogicAction>, List<LogicAction>>
//   private fun rolesRead(block: LogicBlock): List<Pair<Int, InputRole>>
//   private fun numbersOf(block: LogicBlock): List<StateNumber>
//   private fun mathLetters(block: LogicBlock): List<Int>
//   companion object Companion (declared in another part)
class LogicCompiler {
    private val tags: Map<String, LogicTag>
    private val manualCandidates = mutableListOf<Pair<RuleSource, LogicBlock>>()

    // How a block uses a tag.
    private enum class How { READ, WRITE, MANUAL }

    // A number stored on a block, either a constant or read from a tag.
    private class StateNumber(
        val value: LogicValue,
        val part: IssuePart,
        val what: String,
    )

    // ─── Validation ──────────────────────────────────────────────────────────

    // Block inputs that take a number rather than a fact.
    private fun validateValueInput(
        rule: RuleSource,
        block: LogicBlock,
        position: Int,
        index: Int,
        input: LogicInput,
        role: String,
    ) {
        when (input.source) {
            InputSource.TAG -> {
                val tag = usableTag(input.tagId, rule, block, IssuePart.INPUT, index, role) ?: return
                if (!tag.isNumeric) {
                    issue(
                        IssueCode.OPERAND_NOT_NUMERIC,
                        rule,
                        block,
                        IssuePart.INPUT,
                        index,
                        "${tag.name} is a bit; the $role input takes a number",
                    )
                }
            }

            InputSource.BLOCK -> {
                // Only a math block gives a number. Every other kind gives true or false.
                val producer = blockRef(input.blockId, rule, block, position, IssuePart.INPUT, index, role) ?: return
                if (producer.kind != BlockKind.MATH) {
                    issue(
                        IssueCode.OPERAND_NOT_NUMERIC,
                        rule,
                        block,
                        IssuePart.INPUT,
                        index,
                        "${producer.displayName} gives a result, true or false; " +
                            "the $role input takes a number: a numeric tag or a math block",
                    )
                }
            }

            else -> {}
        }
    }

    // A stored number has to be in range for its part, and a band's low limit
    // cannot be above its high limit.
    private fun validateNumbers(rule: RuleSource, block: LogicBlock) {
        numbersOf(block).forEach { number ->
            val value = number.value
            // A number read from a tag has no value at compile time, so only its type is checked
            // and the range checks below are skipped.
            if (value.fromTag) {
                val tag = usableTag(value.tagId, rule, block, number.part, null, number.what) ?: return@forEach
                if (!tag.isNumeric) {
                    issue(
                        IssueCode.OPERAND_NOT_NUMERIC,
                        rule,
                        block,
                        number.part,
                        null,
                        "${tag.name} is a bit; ${number.what} is a number",
                    )
                }
                // This moves on to the next number; it does not leave validateNumbers.
                return@forEach
            }

            val constant = value.constant
            val range =
                when (number.part) {
                    IssuePart.TIME1,
                    IssuePart.TIME2,
                    -> {
                        // The limit is inclusive: 2147483.0 passes and 2147484.0 fails. NaN fails
                        // the range test by itself, so it is tested by name. Negative and infinite
                        // times are refused too.
                        val ceiling = 2.147483E6
                        if (constant.isNaN() || constant.isInfinite() || constant < 0.0 || constant > ceiling) {
                            "must be from 0 to ${Companion.plain(ceiling)} seconds"
                        } else {
                            null
                        }
                    }

                    IssuePart.PRESET -> {
                        val ceiling = 1.0E9
                        if (constant.isNaN() ||
                            constant.isInfinite() ||
                            constant != floor(constant) ||
                            constant < 0.0 ||
                            constant > ceiling
                        ) {
                            "must be a whole number from 0 to ${Companion.plain(ceiling)}"
                        } else {
                            null
                        }
                    }

                    else -> {
                        // Every other part only has to fit a 32-bit float. A double past the float
                        // range, such as 1.0E39, converts to infinity and is reported. A value too
                        // small for a float, such as 1.0E-50, turns into 0 and passes.
                        if (constant.toFloat().let { it.isNaN() || it.isInfinite() }) {
                            "is beyond what a 32-bit float can hold"
                        } else {
                            null
                        }
                    }
                }
            if (range != null) {
                // The same code covers every part, times and plain values as well as presets.
                issue(
                    IssueCode.PRESET_INVALID,
                    rule,
                    block,
                    number.part,
                    null,
                    "${number.what}, ${Companion.plain(constant)}, $range",
                )
            }
        }

        if (block.kind == BlockKind.HYSTERESIS) {
            val band = block.hysteresis
            val high = band.high
            val low = band.low
            // The order of the limits is checked only when both are constants; a tag-fed limit is
            // only known at run time.
            if (!high.fromTag && !low.fromTag) {
                val highValue = high.constant.toFloat()
                val lowValue = low.constant.toFloat()
                // A limit that cannot be held as a float gives no band issue here. For example,
                // low 1.0E39 and high 5.0 is skipped.
                if (!highValue.isNaN() && !highValue.isInfinite() && !lowValue.isNaN() && !lowValue.isInfinite() &&
                    low.constant > high.constant
                ) {
                    issue(
                        IssueCode.RANGE_INVALID,
                        rule,
                        block,
                        IssuePart.LOW,
                        null,
                        "The low limit, " +
                            "${Companion.plain(low.constant)}, is above the high limit, " +
                            Companion.plain(high.constant),
                    )
                }
            }
        }
    }

    // The value output has to be a writable numeric tag that no action of the
    // same block also writes.
    private fun validateValueOutput(rule: RuleSource, block: LogicBlock) {
        val target = block.valueTarget ?: return
        // The last argument is false because this tag is written, not read.
        val output = usableTag(target, rule, block, IssuePart.VALUE_OUTPUT, null, "The value output", false) ?: return

        if (!output.canBeWritten) {
            issue(
                IssueCode.OUTPUT_NOT_WRITABLE,
                rule,
                block,
                IssuePart.VALUE_OUTPUT,
                null,
                "${output.name} cannot be written: it is not a coil or a holding register",
            )
            // Each failed output check reports one issue and stops, so the same output does not
            // pile up several messages.
            return
        }

        // A coil or a bit cannot hold an elapsed time or a count.
        if (output.isBit) {
            issue(
                IssueCode.OPERAND_NOT_NUMERIC,
                rule,
                block,
                IssuePart.VALUE_OUTPUT,
                null,
                "${output.name} is a bit; " +
                    "${if (block.kind == BlockKind.TIMER) "an elapsed time" else "a count"} " +
                    "is a number",
            )
            return
        }

        widgetAlsoWrites(rule, block, output, IssuePart.VALUE_OUTPUT, null)

        // An action on the value output's own point clashes with it: a scan can
        // hold only one request per point.
        val (then, otherwise) = listsOf(block)
        val rungs =
            then.withIndex().map { Branch.THEN to it } +
                otherwise.withIndex().map { Branch.ELSE to it }

        // Only the first clashing action is reported, looking through THEN before ELSE.
        val collision =
            rungs.firstOrNull { (_, rung) ->
                val action = rung.value
                action.kind.writesTag &&
                    action.tagId.isNotEmpty() &&
                    (action.tagId == target || samePoint(action.tagId, target))
            } ?: return

        val (branch, rung) = collision
        issue(
            IssueCode.ACTION_CONFLICT,
            rule,
            block,
            IssuePart.VALUE_OUTPUT,
            null,
            "The value output and ${actionName(branch, rung.index)} both act on ${output.name}'s point; " +
                "a scan can hold only one request for it",
        )
    }

    // A manual-mode tag has to be an existing, readable, switched-on bit.
    // Tags that pass are checked against the program's writers later.
    private fun validateManual(
        rule: RuleSource,
        block: LogicBlock,
    ) {
        val id = block.manualTagId
        if (id.isEmpty()) {
            return
        }

        val tag = tags[id]
        if (tag == null) {
            issue(
                IssueCode.TAG_MISSING,
                rule,
                block,
                IssuePart.MODE,
                null,
                "The manual tag refers to a tag that no longer exists",
            )
            return
        }
        if (tag.type == null) {
            issue(
                IssueCode.TAG_UNSUPPORTED,
                rule,
                block,
                IssuePart.MODE,
                null,
                "${tag.name} (${tag.dataType.label}) cannot be used by a rule",
            )
            return
        }

        val reason =
            when {
                // The reasons are tried in order. A number that also cannot be read is reported as
                // a number.
                !tag.isBit -> "it is a number, and the mode is a bit: 1 for MANUAL, 0 for AUTO"
                !tag.readable -> "it cannot be read"
                // This case has to come before the general switched-off case, or an internal tag
                // would get the generic reason.
                !tag.enabled && tag.internal -> "it is switched off, and a manual tag must be switched on even when it is internal"
                !tag.enabled -> "it is switched off, so the mode could never be read"
                else -> null
            }
        if (reason != null) {
            issue(
                IssueCode.MODE_TAG_INVALID,
                rule,
                block,
                IssuePart.MODE,
                null,
                "${tag.name} cannot be the manual tag: $reason",
            )
            return
        }
        // Only tags that passed every check above are queued. checkManualTargets relies on that,
        // so validateManual has to run first.
        manualCandidates += rule to block
    }

    // A manual tag that an enabled block writes, directly or at the same
    // point, is reported on the mode block.
    private fun checkManualTargets(rules: List<RuleSource>) {
        val writers = programWriters(rules)
        for ((rule, block) in manualCandidates) {
            // getValue cannot fail here: every queued block's tag was found in tags when it was
            // queued.
            val tag = tags.getValue(block.manualTagId)
            // Only the first writer found is reported, so each mode block gets at most one writer
            // issue.
            val writer = writers.firstOrNull { it.tagId == tag.id || samePoint(it.tagId, tag.id) }
            if (writer != null) {
                val where =
                    if (writer.tagId == tag.id) {
                        "writes it"
                    } else {
                        "writes ${tags[writer.tagId]?.name ?: writer.tagId}, at the same point"
                    }
                issue(
                    IssueCode.MODE_TAG_INVALID,
                    rule,
                    block,
                    IssuePart.MODE,
                    null,
                    "${tag.name} cannot be the manual tag: " +
                        "${writer.block.displayName} on ${writer.rule.name} $where, " +
                        "and a mode the rules could write would take the choice away from the operator",
                )
            }
        }
    }

    // ─── Composition ─────────────────────────────────────────────────────────

    // One block's write to one tag.
    private class Writer(
        val rule: RuleSource,
        val block: LogicBlock,
        val tagId: String,
        val part: IssuePart,
        val index: Int?,
    )

    private fun writersOf(
        rule: RuleSource,
        block: LogicBlock,
    ): List<Writer> =
        when (block.kind) {
            BlockKind.MATH -> {
                if (block.math.writes) {
                    listOf(Writer(rule, block, block.math.outputTagId, IssuePart.MATH_OUTPUT, null))
                } else {
                    emptyList()
                }
            }

            BlockKind.LOGIC -> {
                val engine = block.actions
                if (engine == null) {
                    if (block.output.writes) {
                        listOf(Writer(rule, block, block.output.tagId, IssuePart.OUTPUT, null))
                    } else {
                        emptyList()
                    }
                } else {
                    listWriters(rule, block, engine.then, engine.otherwise)
                }
            }

            BlockKind.TIMER,
            BlockKind.COUNTER,
            BlockKind.LATCH,
            BlockKind.HYSTERESIS,
            -> {
                val (then, otherwise) = listsOf(block)
                // The value output is added as its own writer, apart from the actions. So one
                // block can yield two writers for the same point. checkSingleWriter ignores
                // same-block pairs, and validateValueOutput reports those.
                listWriters(rule, block, then, otherwise) +
                    listOfNotNull(block.valueTarget?.let { Writer(rule, block, it, IssuePart.VALUE_OUTPUT, null) })
            }
        }

    // The actions of both branches, folded to one writer per tag: the first
    // action that writes a tag gives the writer's place. An action that writes
    // nothing is skipped.
    private fun listWriters(
        rule: RuleSource,
        block: LogicBlock,
        then: List<LogicAction>,
        otherwise: List<LogicAction>,
    ): List<Writer> {
        // Insertion order keeps THEN before ELSE, and getOrPut keeps the first writer found.
        // Suppose THEN action 2 and ELSE action 0 both write T. T's writer is then THEN, index 2.
        val writers = linkedMapOf<String, Writer>()
        for (branch in Branch.entries) {
            val list = if (branch == Branch.THEN) then else otherwise
            list.forEachIndexed { index, rung ->
                if (rung.kind.writesTag && rung.tagId.isNotEmpty()
                ) {
                    writers.getOrPut(rung.tagId) {
                        Writer(rule, block, rung.tagId, partOf(branch), index)
                    }
                }
            }
        }
        return writers.values.toList()
    }

    private fun programWriters(rules: List<RuleSource>): List<Writer> {
        // Only enabled rules, and enabled blocks within them, count as writers.
        val composable = rules.filter { it.content.enabled }
        return composable.flatMap { rule ->
            rule.content.blocks
                .filter { it.enabled }
                .flatMap { block -> writersOf(rule, block) }
        }
    }

    // A tag, or its point, written by more than one block: each writer is
    // reported with the places that write it.
    private fun checkSingleWriter(rules: List<RuleSource>) {
        fun clash(
            writer: Writer,
            other: Writer,
        ) = writer.tagId == other.tagId || samePoint(writer.tagId, other.tagId)

        val writers = programWriters(rules)
        writers.forEach { writer ->
            val rivals =
                writers.filter { other ->
                    other.block !== writer.block && clash(writer, other)
                }
            // Each side of a clash reports its own issue. If A and B share a tag, one issue goes
            // on A and one on B.
            if (rivals.isNotEmpty()) {
                // A tag id missing from tags is named generically.
                val tag = tags[writer.tagId]?.name ?: "this tag"
                val places =
                    (listOf(writer) + rivals)
                        .distinctBy { it.rule.pageId to it.block.id }
                        .joinToString(", ") { "${it.block.displayName} on ${it.rule.name}" }
                issue(
                    IssueCode.MULTIPLE_WRITERS,
                    writer.rule,
                    writer.block,
                    writer.part,
                    writer.index,
                    "$tag is written by more than one block: $places",
                )
            }
        }
    }

    // One tag's use by one block.
    private class Use(
        val tagId: String,
        val part: IssuePart,
        val index: Int?,
        val how: How,
    )

    private fun usesOf(block: LogicBlock): List<Use> {
        val uses = mutableListOf<Use>()
        fun add(
            id: String,
            part: IssuePart,
            index: Int?,
            how: How,
        ) {
            // An empty id means an unset slot, so it adds no use.
            if (id.isNotEmpty()) {
                uses += Use(id, part, index, how)
            }
        }

        when (block.kind) {
            BlockKind.MATH -> {
                val math = block.math
                mathLetters(block).forEach { k -> usesInput(uses, k, block.inputs.getOrNull(k), false) }
                // The condition is recorded as read only when it gates the math, is set, and comes
                // from a tag.
                if (math.runWhen == RunWhen.WHILE && math.condition.isSet &&
                    math.condition.source == InputSource.TAG
                ) {
                    add(math.condition.tagId, IssuePart.CONDITION, null, How.READ)
                }
                add(math.outputTagId, IssuePart.MATH_OUTPUT, null, How.WRITE)
            }

            BlockKind.LOGIC -> {
                block.inputs.forEachIndexed { position, input -> usesInput(uses, position, input, true) }
                val (then, otherwise) = actionLists(block)
                usesLists(uses, then, otherwise, block.actions == null)
            }

            BlockKind.TIMER,
            BlockKind.COUNTER,
            BlockKind.LATCH,
            BlockKind.HYSTERESIS,
            -> {
                rolesRead(block).forEach { (position, role) ->
                    val input = block.inputs.getOrNull(position)
                    // The last flag is false only for inputs in the VALUE role.
                    usesInput(uses, position, input, role != InputRole.VALUE)
                }
                numbersOf(block).forEach { stored ->
                    if (stored.value.fromTag) {
                        add(stored.value.tagId, stored.part, null, How.READ)
                    }
                }
                val (then, otherwise) = listsOf(block)
                usesLists(uses, then, otherwise, false)
                block.valueTarget?.let { add(it, IssuePart.VALUE_OUTPUT, null, How.WRITE) }
            }
        }

        /**
         * Every block kind records its manual tag; add drops it when the id is empty.
         */
        add(block.manualTagId, IssuePart.MODE, null, How.MANUAL)
        return uses
    }
}
