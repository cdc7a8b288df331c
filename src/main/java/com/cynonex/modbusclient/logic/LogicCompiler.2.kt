package com.cynonex.modbusclient.logic

class LogicCompiler(
    private val tags: Map<String, LogicTag>,
    private val runProfile: LogicProfile,
    private val targetProfile: LogicProfile,
    private val context: LogicContext,
) {
    /**
     * Checks that a constant fits the destination tag, and reports when it will be
     * written rounded.
     */
    private fun validateConstant(
        rule: RuleSource,
        block: LogicBlock,
        destination: LogicTag,
        constant: Double,
        part: IssuePart,
        index: Int?,
        what: String,
    ) {
        // A null raw means the constant cannot be stored in the destination's type. The rounded
        // message shows the value read back, raw * scale + offset: with scale 0.1 and offset 0, a
        // raw 123 shows as 12.3.
        val raw = rawConstant(destination, constant)
        if (raw == null) {
            issue(
                IssueCode.OUTPUT_VALUE_INVALID,
                rule,
                block,
                part,
                index,
                "$what, ${plain(constant)}, does not fit ${destination.name} (${destination.dataType.label})",
            )
        } else if (raw.rounded) {
            issue(
                IssueCode.VALUE_ROUNDED,
                rule,
                block,
                part,
                index,
                "$what, ${plain(constant)}, will be written as " +
                    plain(raw.value.number * destination.scale + destination.offset),
            )
        }
    }

    /**
     * Any branch other than THEN maps to ELSE_ACTION.
     */
    private fun partOf(branch: Branch): IssuePart =
        if (branch == Branch.THEN) {
            IssuePart.THEN_ACTION
        } else {
            IssuePart.ELSE_ACTION
        }

    /**
     * Numbering is one-based: index 0 reads "THEN action 1".
     */
    private fun actionName(branch: Branch, index: Int) =
        "${branch.name} action ${index + 1}"

    private fun validateList(
        rule: RuleSource,
        block: LogicBlock,
        branch: Branch,
        actions: List<LogicAction>,
    ) {
        val part = partOf(branch)

        // The count issue does not stop the checks. Every action, including those past the eighth,
        // is still validated.
        if (actions.size > 8) {
            issue(
                IssueCode.TOO_MANY_ACTIONS,
                rule,
                block,
                part,
                null,
                "${branch.name} has ${actions.size} actions; a list holds at most 8",
            )
        }

        actions.forEachIndexed { index, action ->
            validateAction(rule, block, branch, index, action)
        }

        // Two actions aimed at the same place cannot both be honoured in one scan.
        actions.forEachIndexed { index, action ->
            val earlier = actions.subList(0, index).indexOfFirst { conflict(it, action) }
            // Each action is compared only with those before it. A clashing pair is reported once,
            // on the later action, naming the first earlier one it clashes with.
            if (earlier >= 0) {
                val what = if (action.kind.writesTag) {
                    "act on ${tags[action.tagId]?.name ?: action.tagId}; a scan can hold only one request for it"
                } else if (action.kind == ActionKind.PAGE) {
                    "change the page; a scan can show only one"
                } else {
                    "show or close the message window; a scan can leave it only one way"
                }
                issue(
                    IssueCode.ACTION_CONFLICT,
                    rule,
                    block,
                    part,
                    index,
                    "${actionName(branch, index)} and ${actionName(branch, earlier)} both $what",
                )
            }
        }
    }

    /**
     * Two different tags on one point, one in each list, reach that point twice;
     * the same tag should be used in both lists.
     */
    private fun validateAliases(
        rule: RuleSource,
        block: LogicBlock,
        then: List<LogicAction>,
        otherwise: List<LogicAction>,
    ) {
        fun writesTo(action: LogicAction) =
            action.kind.writesTag && action.tagId.isNotEmpty()

        for ((index, action) in otherwise.withIndex()) {
            if (!writesTo(action)) continue
            // Only different tag ids on overlapping points are flagged; the same tag in both lists
            // is the accepted form. Each ELSE write is reported against the first such THEN write.
            val earlier = then.indexOfFirst {
                writesTo(it) && it.tagId != action.tagId && samePoint(it.tagId, action.tagId)
            }
            if (earlier < 0) continue

            issue(
                IssueCode.ACTION_CONFLICT,
                rule,
                block,
                IssuePart.ELSE_ACTION,
                index,
                "${actionName(Branch.ELSE, index)} and ${actionName(Branch.THEN, earlier)} act on one point " +
                    "through two tags (${tags[action.tagId]?.name ?: action.tagId}, " +
                    "${tags[then[earlier].tagId]?.name ?: then[earlier].tagId}); use the same tag in both lists",
            )
        }
    }

    private fun conflict(a: LogicAction, b: LogicAction): Boolean =
        if (a.kind.writesTag && b.kind.writesTag) {
            // a is the earlier action, and when its tag id is empty the pair never clashes. A tag
            // action never clashes with a page or message action, while SHOW_MESSAGE and
            // CLOSE_MESSAGE clash with each other.
            a.tagId.isNotEmpty() && (a.tagId == b.tagId || samePoint(a.tagId, b.tagId))
        } else {
            (a.kind == ActionKind.PAGE && b.kind == ActionKind.PAGE) ||
                (isMessage(a.kind) && isMessage(b.kind))
        }

    /**
     * Whether two tags' points overlap. A tag that does not exist, or has no point,
     * overlaps nothing.
     */
    private fun samePoint(a: String, b: String): Boolean {
        val first = tags[a]?.point ?: return false
        val second = tags[b]?.point ?: return false
        return first.overlaps(second)
    }

    private fun isMessage(kind: ActionKind) =
        kind == ActionKind.SHOW_MESSAGE || kind == ActionKind.CLOSE_MESSAGE

    private fun validateAction(
        rule: RuleSource,
        block: LogicBlock,
        branch: Branch,
        index: Int,
        action: LogicAction,
    ) {
        val part = partOf(branch)
        val name = actionName(branch, index)

        when (action.kind) {
            ActionKind.WRITE -> validateWrite(rule, block, part, index, name, action)
            ActionKind.STEP -> validateStep(rule, block, part, index, name, action)
            ActionKind.SMS -> validateSms(rule, block, part, index, name, action)
            ActionKind.PAGE -> {
                val pageId = action.pageId
                // "@previous" is accepted without a page lookup.
                if (pageId != "@previous" &&
                    !context.monitoringPages.contains(pageId)
                ) {
                    val why = if (pageId.isEmpty()) {
                        "has no page chosen"
                    } else {
                        "names a page that is not a screen of this project"
                    }
                    issue(IssueCode.PAGE_MISSING, rule, block, part, index, "$name $why")
                }
            }

            // isBlank treats whitespace-only text as no text.
            ActionKind.SHOW_MESSAGE -> if (action.text.isBlank()) {
                issue(IssueCode.MESSAGE_EMPTY, rule, block, part, index, "$name has no text to show")
            }

            else -> Unit
        }

        // A phone-only action does nothing on a profile that does not run phone actions.
        if (action.kind.phoneOnly && !targetProfile.runsPhoneActions) {
            // This check runs for every kind, regardless of the kind-specific issues above.
            issue(
                IssueCode.PHONE_ONLY,
                rule,
                block,
                part,
                index,
                "$name runs only while a phone runs the panel (${targetProfile.name})",
            )
        }
    }

    private fun validateWrite(
        rule: RuleSource,
        block: LogicBlock,
        part: IssuePart,
        index: Int,
        name: String,
        action: LogicAction,
    ) {
        val target = usableTag(action.tagId, rule, block, part, index, "$name's target", read = false)
            ?: return

        if (!target.canBeWritten) {
            issue(
                IssueCode.OUTPUT_NOT_WRITABLE,
                rule,
                block,
                part,
                index,
                "${target.name} cannot be written: it is not a coil or a holding register",
            )
            // The later checks assume a writable target, so the action stops at this failure.
            return
        }

        // Check whether a widget also writes the target.
        widgetAlsoWrites(rule, block, target, part, index)

        val value = action.value
        if (!target.isBit) {
            validateValue(rule, block, target, value, part, index, "$name's value")
            return
        }

        // For a bit target, a tag source must itself be a bit, and a constant must be exactly 0.0
        // or 1.0. A constant of 0.5 is reported, not rounded.
        if (value.fromTag) {
            val source = usableTag(value.tagId, rule, block, part, index, "$name's value")
                ?: return
            if (!source.isBit) {
                issue(
                    IssueCode.VALUE_NOT_BIT,
                    rule,
                    block,
                    part,
                    index,
                    "${target.name} is a bit; it cannot take the number in ${source.name}",
                )
            }
        } else if (value.constant != 0.0 && value.constant != 1.0) {
            issue(
                IssueCode.OUTPUT_VALUE_INVALID,
                rule,
                block,
                part,
                index,
                "${target.name} is a bit; it takes ON or OFF, not ${plain(value.constant)}",
            )
        }
    }

    /**
     * A step moves a register from its current value, so the target must be both
     * writable and readable.
     */
    private fun validateStep(
        rule: RuleSource,
        block: LogicBlock,
        part: IssuePart,
        index: Int,
        name: String,
        action: LogicAction,
    ) {
        val target = usableTag(action.tagId, rule, block, part, index, "$name's target", read = false)
            ?: return

        // A step reads the current value first, so a writable register that cannot be read is
        // refused. When both checks fail, the message names only the write problem.
        if (!target.canBeWritten || !target.readable) {
            val why = if (!target.canBeWritten) {
                "it is not a coil or a holding register"
            } else {
                "a step starts from its value, and it cannot be read"
            }
            issue(
                IssueCode.OUTPUT_NOT_WRITABLE,
                rule,
                block,
                part,
                index,
                "${target.name} cannot be stepped: $why",
            )
            return
        }

        if (target.isBit) {
            issue(
                IssueCode.OPERAND_NOT_NUMERIC,
                rule,
                block,
                part,
                index,
                "${target.name} is a bit; only a number can be stepped",
            )
            return
        }

        // Whether the block also writes the target outright.
        val alsoWritten = actionLists(block).let { (then, otherwise) ->
            (then + otherwise).any { it.kind == ActionKind.WRITE && it.tagId == target.id }
        } || block.valueTarget == target.id

        // stepOnly is true only when no WRITE action in either list, and not the block's value
        // target, names the step target by id. A tag that merely overlaps its point does not
        // count.
        widgetAlsoWrites(rule, block, target, part, index, stepOnly = !alsoWritten)

        val step = action.step
        // A constant step is tested as !(step > 0.0), so NaN fails along with zero and negatives.
        if (step.fromTag) {
            val source = usableTag(step.tagId, rule, block, part, index, "$name's step")
            // A null source gets no second issue here.
            if (source != null && !source.isNumeric) {
                issue(
                    IssueCode.OPERAND_NOT_NUMERIC,
                    rule,
                    block,
                    part,
                    index,
                    "${source.name} is a bit and cannot be a step",
                )
            }
        } else if (!(step.constant > 0.0)) {
            // A constant step must be a positive number.
            issue(
                IssueCode.STEP_INVALID,
                rule,
                block,
                part,
                index,
                "$name's step, ${plain(step.constant)}, must be greater than zero",
            )
        }

        val limit = action.limit
        if (limit.fromTag) {
            val source = usableTag(limit.tagId, rule, block, part, index, "$name's limit")
            if (source != null && !source.isNumeric) {
                issue(
                    IssueCode.OPERAND_NOT_NUMERIC,
                    rule,
                    block,
                    part,
                    index,
                    "${source.name} is a bit and cannot be a limit",
                )
            }
        } else {
            validateConstant(rule, block, target, limit.constant, part, index, "$name's limit")
        }
    }

    private fun validateSms(
        rule: RuleSource,
        block: LogicBlock,
        part: IssuePart,
        index: Int,
        name: String,
        action: LogicAction,
    ) {
        // Only the first problem found is reported, in this order. While the recipients are wrong,
        // a missing message goes unmentioned.
        val problem = when {
            action.phoneIds.isEmpty() -> "has no recipient"

            action.phoneIds.size > 2 ->
                "has ${action.phoneIds.size} recipients; at most 2"

            // A set smaller than the list means some recipient id appears twice.
            action.phoneIds.toSet().size != action.phoneIds.size ->
                "names the same recipient twice"

            action.phoneIds.any { !context.phones.contains(it) } ->
                "names a number the phone book does not have"

            action.messageId.isEmpty() -> "has no message chosen"

            !context.messages.contains(action.messageId) ->
                "names a message the library does not have"

            else -> null
        }

        if (problem != null) {
            issue(IssueCode.SMS_INCOMPLETE, rule, block, part, index, "$name $problem")
        }
    }

    /**
     * Checks a math block's formula, its inputs, its output and, for a WHILE block,
     * its condition.
     */
    private fun validateMath(
        rule: RuleSource,
        block: LogicBlock,
        position: Int,
    ) {
        val math = block.math

        val parsed = Formula.parse(math.formula)
        val formula = when (parsed) {
            is FormulaParse.Error -> {
                issue(
                    IssueCode.FORMULA_INVALID,
                    rule,
                    block,
                    IssuePart.FORMULA,
                    parsed.position,
                    "The formula: ${parsed.message}",
                )
                null
            }

            is FormulaParse.Ok -> {
                // Each input takes as many stack places to load as loadDepth says.
                val depth = Formula.stackDepth(parsed.expr) { loadDepth(block.inputs.getOrNull(it)) }
                // The stack limit comes from runProfile, while phone-only actions are judged
                // against targetProfile.
                if (depth > runProfile.maxStack) {
                    issue(
                        IssueCode.FORMULA_TOO_COMPLEX,
                        rule,
                        block,
                        IssuePart.FORMULA,
                        null,
                        "The formula needs $depth places on the stack; at most ${runProfile.maxStack}",
                    )
                }
                parsed.letters
            }
        }

        // Every input the block has and every input the formula uses is checked.
        val firstUnused = formula?.maxOrNull() ?: -1
        val inputCount = maxOf(block.inputs.size, firstUnused + 1)

        for (i in 0 until inputCount) {
            val input = block.inputs.getOrNull(i)
            val set = input?.isSet == true
            val name = mathInputName(i)

            when {
                // This branch comes first, so an input the formula does not use is never checked
                // as a tag or block reference. It is reported only when it has a source.
                formula != null && i !in formula -> if (set) {
                    issue(
                        IssueCode.INPUT_UNUSED,
                        rule,
                        block,
                        IssuePart.INPUT,
                        i,
                        "$name is not used by the formula, so it is not read",
                    )
                }

                // Unset inputs are reported only when the formula parsed. After a parse error,
                // only set inputs are checked, as references.
                !set -> if (formula != null) {
                    issue(
                        IssueCode.FORMULA_INPUT_UNSET,
                        rule,
                        block,
                        IssuePart.INPUT,
                        i,
                        "The formula uses $name, which has no source",
                    )
                }

                // input is non-null here: a null input has set false and is taken by the branch
                // above.
                input!!.source == InputSource.TAG ->
                    usableTag(input.tagId, rule, block, IssuePart.INPUT, i, name)

                else ->
                    blockRef(input.blockId, rule, block, position, IssuePart.INPUT, i, name)
            }
        }

        validateMathOutput(rule, block)

        // Only a WHILE block has its condition checked.
        if (math.runWhen == RunWhen.WHILE) validateCondition(rule, block, position)
    }

    /** An input of the formula, named as the formula names it, so a reference reads straight. */
    private fun mathInputName(index: Int): String =
        if (index < 8) "Input ${MathSpec.letter(index)}" else "Input ${index + 1}"

    /**
     * Stack places an input takes to load: two for a numeric tag with a scale or an
     * offset, otherwise one.
     */
    private fun loadDepth(input: LogicInput?): Int = when {
        input == null -> 1
        input.source == InputSource.BLOCK -> 1
        else -> {
            val tag = tags[input.tagId] ?: return 1
            // Bit tags and missing tags take one place whatever their scale. A numeric tag with
            // scale 0.1, or with offset 5, takes two.
            if (!tag.isBit && (tag.scale != 1.0 || tag.offset != 0.0)) 2 else 1
        }
    }

    /** Validate where the block's formula writes, and its fallback. */
    private fun validateMathOutput(
        rule: RuleSource,
        block: LogicBlock,
    ) {
        val math = block.math

        // Without an output, the fallback must still fit a 32-bit float.
        val fallbackApplies = math.onError == MathPolicy.FALLBACK
        if (!math.writes) {
            // The fallback is checked against a 32-bit float only when the block has no output. A
            // fallback of 1e39 exceeds the largest float (about 3.4e38), becomes infinite and is
            // reported; a NaN fallback is reported too. With an output, validateConstant checks it
            // against the target's type instead.
            if (fallbackApplies && math.fallback.toFloat().let { it.isInfinite() || it.isNaN() }) {
                issue(
                    IssueCode.OUTPUT_VALUE_INVALID,
                    rule,
                    block,
                    IssuePart.MATH_OUTPUT,
                    null,
                    "The fallback, ${plain(math.fallback)}, is too large for a 32-bit float",
                )
            }
            return
        }

        val target = usableTag(math.outputTagId, rule, block, IssuePart.MATH_OUTPUT, null, "The output", read = false)
            ?: return

        if (!target.canBeWritten) {
            issue(
                IssueCode.OUTPUT_NOT_WRITABLE,
                rule,
                block,
                IssuePart.MATH_OUTPUT,
                null,
                "${target.name} cannot be written: it is not a coil or a holding register",
            )
            return
        }

        if (target.isBit) {
            issue(
                IssueCode.OPERAND_NOT_NUMERIC,
                rule,
                block,
                IssuePart.MATH_OUTPUT,
                null,
                "${target.name} is a bit; a formula's value is a number",
            )
            return
        }

        widgetAlsoWrites(rule, block, target, IssuePart.MATH_OUTPUT, null)

        if (fallbackApplies) {
            validateConstant(rule, block, target, math.fallback, IssuePart.MATH_OUTPUT, null, "The fallback")
        }
    }

    /**
     * A WHILE block's condition must be a bit tag, or a block that has a result.
     */
    private fun validateCondition(
        rule: RuleSource,
        block: LogicBlock,
        position: Int,
    ) {
        val condition = block.math.condition

        if (!condition.isSet) {
            // An unset condition stops here, so its source is not looked at.
            issue(IssueCode.INPUT_UNSET, rule, block, IssuePart.CONDITION, null, "WHILE has no condition chosen")
            return
        }

        when (condition.source) {
            InputSource.BLOCK -> {
                val source = blockRef(
                    condition.blockId,
                    rule,
                    block,
                    position,
                    IssuePart.CONDITION,
                    null,
                    "The condition",
                ) ?: return

                // A block whose kind has no result cannot serve as a condition, and the message
                // calls it a math block.
                if (!source.kind.hasResult) {
                    issue(
                        IssueCode.CONDITION_INVALID,
                        rule,
                        block,
                        IssuePart.CONDITION,
                        null,
                        "${source.displayName} is a math block; a condition is a bit, or a logic or stateful block",
                    )
                }
            }

            InputSource.TAG -> {
                val tag = usableTag(condition.tagId, rule, block, IssuePart.CONDITION, null, "The condition")
                    ?: return

                if (!tag.isBit) {
                    issue(
                        IssueCode.CONDITION_INVALID,
                        rule,
                        block,
                        IssuePart.CONDITION,
                        null,
                        "${tag.name} is a number; a condition is a bit, or a logic or stateful block",
                    )
                }
            }

            else -> Unit
        }
    }

    /** Checks a stateful block's inputs, numbers, value output and action lists. */
    private fun validateStateful(
        rule: RuleSource,
        block: LogicBlock,
        position: Int,
    ) {
        // Only the roles the block's kind reads are checked.
        val read = rolesRead(block)

        for ((index, role) in read) {
            val input = block.inputs.getOrNull(index)
            val label = role.label

            when {
                // A missing or unset input is reported only for roles the kind requires. An unset
                // optional role passes without an issue.
                input == null || !input.isSet ->
                    if (requiredRole(block.kind, role)) {
                        issue(
                            IssueCode.INPUT_UNSET,
                            rule,
                            block,
                            IssuePart.INPUT,
                            index,
                            "$label has no source",
                        )
                    }

                // The VALUE role has its own validator; every other role read goes through
                // validateInput.
                role == InputRole.VALUE ->
                    validateValueInput(rule, block, position, index, input, label)

                else ->
                    validateInput(rule, block, position, index, input, label)
            }
        }

        validateNumbers(rule, block)
        validateValueOutput(rule, block)

        val (then, otherwise) = listsOf(block)
        validateList(rule, block, Branch.THEN, then)
        validateList(rule, block, Branch.ELSE, otherwise)
        // Aliases are checked after both lists, comparing ELSE writes against THEN writes only.
        validateAliases(rule, block, then, otherwise)
    }
}
