package com.cynonex.modbusclient.logic

class LogicCompiler(
    private val tags: Map<String, LogicTag>,
    private val otherWrites: OtherWrites = OtherWrites.NONE,
    private val runProfile: LogicProfile = LogicProfile.ONLINE_ANDROID,
    private val targetProfile: LogicProfile = LogicProfile.TM2802_V1,
    private val context: LogicContext = LogicContext(),
) {

    /**
     * Builds a compiler that knows only which tags some widget writes.
     */
    constructor(
        tags: Map<String, LogicTag>,
        alsoWrittenByWidget: Set<String>,
        runProfile: LogicProfile = LogicProfile.ONLINE_ANDROID,
        targetProfile: LogicProfile = LogicProfile.TM2802_V1,
        context: LogicContext = LogicContext(),
    ) : this(
        tags = tags,
        otherWrites = OtherWrites(widgetTags = alsoWrittenByWidget),
        runProfile = runProfile,
        targetProfile = targetProfile,
        context = context,
    )

    /**
     * These lists hold one compile call's state and are reset at the start of each call.
     */
    private val issues = mutableListOf<LogicIssue>()

    private val manualCandidates = mutableListOf<Pair<RuleSource, LogicBlock>>()

    /**
     * Checks every rule, switched on or not, and builds the ones that are switched on.
     *
     * Any blocking issue gives an empty build that carries the issues; so does a document with no enabled
     * block in an enabled rule.
     */
    fun compile(rules: List<RuleSource>): LogicBuild {
        // Both lists are kept between calls, so they must be emptied first or one compile's issues
        // would leak into the next.
        issues.clear()
        manualCandidates.clear()

        // All rules are checked, switched off or not, before the checks that compare one rule with
        // another. Their issues from switched-off parts stay non-blocking.
        for (rule in rules) validateRule(rule)
        checkSingleWriter(rules)
        checkManualTargets(rules)
        checkInternalOverlap(rules)
        checkCommLoss(rules)

        val live = rules.filter { it.content.enabled }
        // toList() copies the issues, because the shared list is cleared on the next compile call.
        // Blocking issues are checked before the empty-document test, so a document that has both
        // gets its errors back.
        if (issues.any { it.blocking }) return LogicBuild.EMPTY.copy(issues = issues.toList())
        // A rule that is switched off does not count here even if its blocks are on. At least one
        // enabled block must sit in an enabled rule.
        if (live.none { rule -> rule.content.blocks.any { it.enabled } }) {
            return LogicBuild.EMPTY.copy(issues = issues.toList())
        }
        return generate(live)
    }

    private fun issue(
        code: IssueCode,
        rule: RuleSource,
        block: LogicBlock?,
        part: IssuePart,
        index: Int?,
        message: String,
    ) {
        // An error in a switched-off rule or block does not block the build.
        val live = rule.content.enabled && (block == null || block.enabled)
        // Only an error in a live rule and live block blocks the build. A warning never does, and
        // neither does an error in a switched-off part.
        issues += LogicIssue(
            code,
            rule.pageId,
            block?.id,
            part,
            index,
            message,
            code.isError && live,
        )
    }

    private fun validateRule(rule: RuleSource) {
        rule.content.blocks.forEachIndexed { position, block -> validateBlock(rule, block, position) }
    }

    private fun validateBlock(rule: RuleSource, block: LogicBlock, position: Int) {
        // Other kinds have no checks of their own, but every kind still goes through
        // validateManual.
        when (block.kind) {
            BlockKind.LOGIC -> validateLogic(rule, block, position)
            BlockKind.MATH -> validateMath(rule, block, position)
            BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS ->
                validateStateful(rule, block, position)
            else -> Unit
        }
        validateManual(rule, block)
    }

    private fun validateLogic(rule: RuleSource, block: LogicBlock, position: Int) {
        val gate = block.gate
        val count = block.inputs.size
        // For example, a gate whose minimum and maximum are both 1 reads "exactly 1 input".
        if (count < gate.minInputs || count > gate.maxInputs) {
            val allowed = if (gate.minInputs == gate.maxInputs) "exactly ${gate.minInputs} input"
            else "${gate.minInputs} to ${gate.maxInputs} inputs"
            issue(
                IssueCode.INPUT_COUNT, rule, block, IssuePart.BLOCK, null,
                "${gate.label} takes $allowed; it has $count",
            )
        }

        // Inputs are checked even when their count is wrong, so every input problem is reported in
        // one pass.
        block.inputs.forEachIndexed { index, input ->
            validateInput(rule, block, position, index, input)
        }

        val actions = block.actions
        when {
            // Without actions the block writes through its output; with them, through the two action lists.
            actions == null -> if (block.output.writes) validateOutput(rule, block)
            else -> {
                validateList(rule, block, Branch.THEN, actions.then)
                validateList(rule, block, Branch.ELSE, actions.otherwise)
                validateAliases(rule, block, actions.then, actions.otherwise)
            }
        }
    }

    /**
     * A tag may be written if it is writable or internal.
     */
    private val LogicTag.canBeWritten: Boolean
        get() = writable || internal

    /**
     * Validates a tag chosen as an operand or an output, and returns it if a rule can use it.
     *
     * A switched-off tag is returned with a warning. [read] requires the tag to be readable.
     */
    private fun usableTag(
        id: String,
        rule: RuleSource,
        block: LogicBlock,
        part: IssuePart,
        index: Int?,
        what: String,
        read: Boolean = true,
    ): LogicTag? {
        if (id.isEmpty()) {
            issue(IssueCode.INPUT_UNSET, rule, block, part, index, "$what has no tag chosen")
            return null
        }
        val tag = tags[id]
        if (tag == null) {
            issue(
                IssueCode.TAG_MISSING, rule, block, part, index,
                "$what refers to a tag that no longer exists",
            )
            return null
        }
        // Outputs use the default read = true, so an output tag must be readable as well.
        if (tag.type == null || (read && !tag.readable)) {
            issue(
                IssueCode.TAG_UNSUPPORTED, rule, block, part, index,
                "${tag.name} (${tag.dataType.label}) cannot be used by a rule",
            )
            return null
        }
        // The tag is still returned, so the checks that follow still run on it.
        if (!tag.enabled) {
            val reason = if (tag.internal) {
                "${tag.name} is switched off: its widget is not polled, but the rules still use its value in the internal memory"
            } else {
                "${tag.name} is switched off, so it will read as bad data"
            }
            issue(IssueCode.TAG_DISABLED, rule, block, part, index, reason)
        }
        return tag
    }

    /**
     * Validates a reference to another block's result.
     *
     * A block may only use the result of an enabled block above it.
     */
    private fun blockRef(
        id: String,
        rule: RuleSource,
        block: LogicBlock,
        position: Int,
        part: IssuePart,
        index: Int?,
        what: String,
    ): LogicBlock? {
        val blocks = rule.content.blocks
        val target = blocks.indexOfFirst { it.id == id }
        // The empty id is tested before the missing target, so an unset reference gets "no block
        // chosen" and not "no longer exists".
        if (id.isEmpty()) {
            issue(IssueCode.INPUT_UNSET, rule, block, part, index, "$what has no block chosen")
            return null
        }
        if (target < 0) {
            issue(
                IssueCode.BLOCK_REF_INVALID, rule, block, part, index,
                "$what refers to a block that no longer exists",
            )
            return null
        }
        // A target equal to the block's own position is refused too, so a block cannot read its
        // own result.
        if (target >= position) {
            issue(
                IssueCode.BLOCK_REF_INVALID, rule, block, part, index,
                "$what uses ${blocks[target].displayName}, which is not above this block",
            )
            return null
        }
        if (!blocks[target].enabled) {
            issue(
                IssueCode.BLOCK_REF_INVALID, rule, block, part, index,
                "$what uses ${blocks[target].displayName}, which is switched off",
            )
            return null
        }
        return blocks[target]
    }

    /**
     * Validates one input of a block.
     */
    private fun validateInput(
        rule: RuleSource,
        block: LogicBlock,
        position: Int,
        index: Int,
        input: LogicInput,
        what: String = "Input ${index + 1}",
    ) {
        when (input.source) {
            InputSource.BLOCK -> {
                val target = blockRef(input.blockId, rule, block, position, IssuePart.INPUT, index, what) ?: return
                // Limits are checked here only when the referenced block is a MATH block.
                if (target.kind == BlockKind.MATH && input.op.isRange && input.constant > input.constantHigh) {
                    issue(
                        IssueCode.RANGE_INVALID, rule, block, IssuePart.INPUT, index,
                        "$what's low limit, ${plain(input.constant)}, is above its high limit, " +
                            plain(input.constantHigh),
                    )
                }
            }
            InputSource.TAG -> {
                val tag = usableTag(input.tagId, rule, block, IssuePart.INPUT, index, what) ?: return
                if (tag.isBit) {
                    // A bit is only on or off, so any comparison set on it is reported.
                    if (input.compareToTag || input.op != CompareOp.NE || input.constant != 0.0) {
                        issue(
                            IssueCode.OPERAND_NOT_NUMERIC, rule, block, IssuePart.INPUT, index,
                            "${tag.name} is a bit; it is on or off, not compared",
                        )
                    }
                    // Bits skip the range and constant-answer checks below.
                    return
                }

                // A range test uses only the two constants, so it is checked before any comparison
                // with another tag.
                if (input.op.isRange) {
                    validateRange(rule, block, index, tag, input, what)
                    return
                }

                if (input.compareToTag) {
                    val other = usableTag(input.operandTagId, rule, block, IssuePart.INPUT, index, "$what's comparison")
                        ?: return
                    if (!other.isNumeric) {
                        issue(
                            IssueCode.OPERAND_NOT_NUMERIC, rule, block, IssuePart.INPUT, index,
                            "${other.name} is a bit and cannot be compared with a number",
                        )
                    }
                    return
                }

                // Warn when the tag's type and scale fix the comparison's answer.
                val fold = fold(tag, input.op, input.constant)
                if (fold is Fold.Constant) {
                    issue(
                        IssueCode.CONSTANT_COMPARISON, rule, block, IssuePart.INPUT, index,
                        "${tag.name} ${input.op.symbol} ${plain(input.constant)} is always " +
                            "${fold.value} for a ${tag.dataType.label} with this scale",
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * Validates a range test of a tag against a low and a high limit.
     */
    private fun validateRange(
        rule: RuleSource,
        block: LogicBlock,
        index: Int,
        tag: LogicTag,
        input: LogicInput,
        what: String = "Input ${index + 1}",
    ) {
        val low = input.constant
        val high = input.constantHigh
        // Equal limits are accepted. An inverted range is reported and not checked further for a
        // fixed answer.
        if (low > high) {
            issue(
                IssueCode.RANGE_INVALID, rule, block, IssuePart.INPUT, index,
                "$what's low limit, ${plain(low)}, is above its high limit, ${plain(high)}",
            )
            return
        }
        // A null answer means the result depends on the value, so there is nothing to warn about.
        val answer = rangeAnswer(tag, input.op, low, high) ?: return
        issue(
            IssueCode.CONSTANT_COMPARISON, rule, block, IssuePart.INPUT, index,
            "${rangeText(tag.name, input.op, low, high)} is always $answer " +
                "for a ${tag.dataType.label} with this scale",
        )
    }

    private fun validateOutput(rule: RuleSource, block: LogicBlock) {
        val target = block.output
        val tag = usableTag(target.tagId, rule, block, IssuePart.OUTPUT, null, "The output") ?: return

        // The tag must be writable or internal.
        if (!tag.canBeWritten) {
            issue(
                IssueCode.OUTPUT_NOT_WRITABLE, rule, block, IssuePart.OUTPUT, null,
                "${tag.name} cannot be written: it is not a coil or a holding register",
            )
            return
        }

        // Warn when a widget or an alarm also writes this tag.
        widgetAlsoWrites(rule, block, tag, IssuePart.OUTPUT, null)

        if (tag.isBit) {
            // A bit takes the result itself, so its values must stay 1 and 0.
            if (target.whenTrue != LogicValue(constant = 1.0) || target.whenFalse != LogicValue(constant = 0.0)) {
                issue(
                    IssueCode.OUTPUT_VALUE_INVALID, rule, block, IssuePart.OUTPUT, null,
                    "${tag.name} is a bit; it takes the result itself",
                )
            }
            return
        }

        validateValue(rule, block, tag, target.whenTrue, IssuePart.OUTPUT_TRUE, null, "The value when true")
        validateValue(rule, block, tag, target.whenFalse, IssuePart.OUTPUT_FALSE, null, "The value when false")
    }

    /**
     * Warns when a widget or an alarm's action also writes [target].
     *
     * [stepOnly] is set when the rule only steps the point.
     */
    private fun widgetAlsoWrites(
        rule: RuleSource,
        block: LogicBlock,
        target: LogicTag,
        part: IssuePart,
        index: Int?,
        stepOnly: Boolean = false,
    ) {
        val point = target.point
        // A widget counts if it names the tag, names another tag on the same point, or covers the
        // point.
        val fromWidget = target.id in otherWrites.widgetTags ||
            otherWrites.widgetTags.any { samePoint(it, target.id) } ||
            (point != null && otherWrites.widgets.any { widget -> widget.overlaps(point) })
        val fromAlarm = point != null && otherWrites.alarms.any { alarm -> alarm.overlaps(point) }

        // stepOnly is tested before internal, so a rule that only steps the point gets the "not
        // refused" message even for an internal tag.
        val widget = when {
            !fromWidget -> null
            stepOnly -> "a widget also writes ${target.name}: it is not refused, since this rule only steps it " +
                "and each step starts from what the widget wrote"
            target.internal -> "a widget also writes ${target.name}: its command is refused while this rule " +
                "holds the point, in MANUAL too, since ${target.name} is an internal tag"
            else -> "a widget also writes ${target.name}: its command is refused while this rule holds the point, " +
                "unless the block is in MANUAL"
        }
        val alarm = "an alarm's action also writes ${target.name}: it is not refused, and what it writes " +
            "stands until this rule next writes the point"

        val warnings = listOfNotNull(
            widget.takeIf { fromWidget },
            alarm.takeIf { fromAlarm },
        )
        if (warnings.isEmpty()) return

        // Both warnings go out as one sentence.
        val message = warnings.joinToString("; ").replaceFirstChar { it.uppercase() }
        issue(IssueCode.WIDGET_ALSO_WRITES, rule, block, part, index, message)
    }

    /**
     * Validates a value written to [destination]: a constant, or a copy of another tag.
     */
    private fun validateValue(
        rule: RuleSource,
        block: LogicBlock,
        destination: LogicTag,
        value: LogicValue,
        part: IssuePart,
        index: Int?,
        what: String,
    ) {
        if (value.fromTag) {
            val source = usableTag(value.tagId, rule, block, part, index, what) ?: return
            if (!source.isNumeric) {
                issue(
                    IssueCode.OPERAND_NOT_NUMERIC, rule, block, part, index,
                    "${source.name} is a bit and cannot be written as a number",
                )
                return
            }
            if (!rawCopy(source, destination)) {
                // A copy that is not raw goes through a 32-bit float; name what that does to these types.
                val why = buildList {
                    // A 32-bit float holds every integer exactly only up to 2^24 = 16,777,216. For
                    // example, 16,777,217 comes back as 16,777,216.
                    if (source.type == TvmType.INT32 || source.type == TvmType.UINT32) {
                        add("above 16,777,216 its last digits are rounded")
                    }
                    // 2,147,483,648 is 2^31, one past the largest signed 32-bit value.
                    if (destination.type == TvmType.UINT32) {
                        add("from 2,147,483,648 up it stops the rule page")
                    }
                }
                // Other type pairs give no warning.
                if (why.isNotEmpty()) {
                    issue(
                        IssueCode.VALUE_ROUNDED, rule, block, part, index,
                        "$what is copied from ${source.name} through a 32-bit float: ${why.joinToString("; ")}",
                    )
                }
            }
        } else {
            validateConstant(rule, block, destination, value.constant, part, index, what)
        }
    }

}
