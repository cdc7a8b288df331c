/*
 * Checks rule pages for errors and warnings and, when none blocks, generates one stack-machine
 * program from the enabled rules. compile runs the per-rule validation first, which also queues
 * manual-tag candidates for checkManualTargets, then the whole-program checks for single writers,
 * manual targets, internal overlap and loss of communication. Every check appends to the shared
 * issues list through issue, which marks an issue blocking only when it is an error in an enabled
 * rule and, if it names one, an enabled block. Generation runs in the inner Gen class: it
 * allocates variables, emits each rule's code into one assembler, records probes, outputs and
 * events, and its finish step verifies the code and checks it against both profiles. The companion
 * holds the pure folding and rounding helpers that validation and generation both use.
 */
package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.RuleRefs
import com.cynonex.modbusclient.RuleText
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.Project
import com.cynonex.modbusclient.ui.RulePageControllerEnvCompiler
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Compiles logic rules into TVM code, resolving tag ids through [tags].
 *
 * Every tag id a block references is looked up with getValue, so it must be present in tags.
 */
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
     * Filled by every check during one compile and cleared at its start; the finished build and
     * each early return take a copy, so later compiles do not change a build already returned.
     */
    private val issues = mutableListOf<LogicIssue>()

    /**
     * Blocks whose manual tag passed validateManual, paired with their rule. checkManualTargets
     * reads this list after every rule has been validated, so validateRule must run before it.
     */
    private val manualCandidates = mutableListOf<Pair<RuleSource, LogicBlock>>()

    /**
     * Checks every rule, switched on or not, and builds the ones that are switched on.
     *
     * Any blocking issue gives an empty build that carries the issues; so does a document with no enabled
     * block in an enabled rule.
     */
    fun compile(rules: List<RuleSource>): LogicBuild {
        // Both lists are reset so the same compiler can run compile again.
        issues.clear()
        manualCandidates.clear()

        // Validation covers switched-off rules and blocks too, so their problems are listed, but
        // issue marks them non-blocking.
        for (rule in rules) validateRule(rule)
        // The whole-program checks look only at enabled rules and blocks, through programWriters
        // or their own filters.
        checkSingleWriter(rules)
        checkManualTargets(rules)
        checkInternalOverlap(rules)
        checkCommLoss(rules)

        // Only enabled rules are generated; disabled blocks inside them are dropped later by
        // Gen.rule.
        val live = rules.filter { it.content.enabled }
        // Warnings alone do not stop the build: they stay in issues and reach the generated build
        // through Gen.finish, which reads the same list.
        if (issues.any { it.blocking }) return LogicBuild.EMPTY.copy(issues = issues.toList())
        // Example: two enabled rules whose blocks are all switched off give an empty build
        // carrying the warnings found so far.
        if (live.none { rule -> rule.content.blocks.any { it.enabled } }) {
            return LogicBuild.EMPTY.copy(issues = issues.toList())
        }
        return generate(live)
    }

    /**
     * Records one issue against a rule and, optionally, a block, part and index. The blocking flag
     * is the code's error status ANDed with liveness. Example: an error on a switched-off block is
     * kept with blocking false, while the same error on an enabled block in an enabled rule blocks
     * the build. A rule-level issue, where block is null, blocks whenever the rule is enabled and
     * the code is an error.
     */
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

    /**
     * Blocks are checked in list order and are given their position, which blockRef uses to refuse
     * references to blocks at or below it.
     */
    private fun validateRule(rule: RuleSource) {
        rule.content.blocks.forEachIndexed { position, block -> validateBlock(rule, block, position) }
    }

    private fun validateBlock(rule: RuleSource, block: LogicBlock, position: Int) {
        // Each kind gets its own checks; any kind outside these branches gets only the manual-tag
        // check below.
        when (block.kind) {
            BlockKind.LOGIC -> validateLogic(rule, block, position)
            BlockKind.MATH -> validateMath(rule, block, position)
            BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS ->
                validateStateful(rule, block, position)
            else -> Unit
        }
        // The manual-tag check runs for every block kind; a tag that passes is queued for
        // checkManualTargets.
        validateManual(rule, block)
    }

    private fun validateLogic(rule: RuleSource, block: LogicBlock, position: Int) {
        val gate = block.gate
        val count = block.inputs.size
        // When the minimum and maximum are equal, for example both 1, the message reads "exactly 1
        // input"; otherwise it gives the span, such as "2 to 8 inputs".
        if (count < gate.minInputs || count > gate.maxInputs) {
            val allowed = if (gate.minInputs == gate.maxInputs) "exactly ${gate.minInputs} input"
            else "${gate.minInputs} to ${gate.maxInputs} inputs"
            issue(
                IssueCode.INPUT_COUNT, rule, block, IssuePart.BLOCK, null,
                "${gate.label} takes $allowed; it has $count",
            )
        }

        // Inputs are checked even when their count is wrong, so every problem is listed at once.
        block.inputs.forEachIndexed { index, input ->
            validateInput(rule, block, position, index, input)
        }

        // A logic block writes either through its single output or through its THEN and ELSE
        // action lists, never both, and the checks follow that choice.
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
        // Checks run from the most basic to the most specific: unset id, missing tag, unusable
        // type or unreadable tag, then a switched-off warning. The first three return null, so the
        // caller stops checking that operand.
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
        // A tag with no type is always refused. With read false, as for write and step targets, a
        // tag that cannot be read is still accepted.
        if (tag.type == null || (read && !tag.readable)) {
            issue(
                IssueCode.TAG_UNSUPPORTED, rule, block, part, index,
                "${tag.name} (${tag.dataType.label}) cannot be used by a rule",
            )
            return null
        }
        // A switched-off tag only warns and is still returned, so callers keep checking it; the
        // wording depends on whether the tag lives in internal memory.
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
        // indexOfFirst gives -1 when no block has this id, which the checks below report as a
        // missing block.
        val target = blocks.indexOfFirst { it.id == id }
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
        // Only blocks earlier in the list may be named, so references cannot form a cycle and Gen
        // has already generated the named block's variables when it reaches this one. Example: the
        // block at position 2 may use positions 0 and 1, but not 2 or 3.
        if (target >= position) {
            issue(
                IssueCode.BLOCK_REF_INVALID, rule, block, part, index,
                "$what uses ${blocks[target].displayName}, which is not above this block",
            )
            return null
        }
        // A switched-off block emits no code and has no variables, so naming it is refused.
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
                // The limits are compared only when the named block is a math block, because only
                // a math block's value is compared with numbers; any other block's result is read
                // as a bit.
                val target = blockRef(input.blockId, rule, block, position, IssuePart.INPUT, index, what) ?: return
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
                // A bit input passes only in its plain form, with no tag operand, NE and constant
                // 0, which tests the bit itself.
                if (tag.isBit) {
                    // A bit is only on or off, so any comparison set on it is reported.
                    if (input.compareToTag || input.op != CompareOp.NE || input.constant != 0.0) {
                        issue(
                            IssueCode.OPERAND_NOT_NUMERIC, rule, block, IssuePart.INPUT, index,
                            "${tag.name} is a bit; it is on or off, not compared",
                        )
                    }
                    return
                }

                // A range test has two limits, so it is checked by validateRange rather than by
                // fold.
                if (input.op.isRange) {
                    validateRange(rule, block, index, tag, input, what)
                    return
                }

                // The second tag must be numeric; emitTagComparison later compares both tags in
                // engineering units.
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
                // Example: on an unsigned 16-bit tag with scale 1, "tag >= 0" folds to always
                // true, since fold compares in the widened unsigned 32-bit domain, whose lowest
                // value is 0.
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
        // An inverted pair of limits is reported and the method returns before rangeAnswer is
        // asked.
        val low = input.constant
        val high = input.constantHigh
        if (low > high) {
            issue(
                IssueCode.RANGE_INVALID, rule, block, IssuePart.INPUT, index,
                "$what's low limit, ${plain(low)}, is above its high limit, ${plain(high)}",
            )
            return
        }
        // rangeAnswer returns null when the test has to run at run time, so only a fixed answer is
        // reported.
        val answer = rangeAnswer(tag, input.op, low, high) ?: return
        issue(
            IssueCode.CONSTANT_COMPARISON, rule, block, IssuePart.INPUT, index,
            "${rangeText(tag.name, input.op, low, high)} is always $answer " +
                "for a ${tag.dataType.label} with this scale",
        )
    }

    private fun validateOutput(rule: RuleSource, block: LogicBlock) {
        val target = block.output
        // read defaults to true here, so an output tag must also be readable.
        val tag = usableTag(target.tagId, rule, block, IssuePart.OUTPUT, null, "The output") ?: return

        // A tag passes if it is writable or internal, per canBeWritten.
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

        // A numeric output checks both values, each under its own part, so the editor can point at
        // the faulty one.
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
        // A widget is matched in three ways: by the tag's id, by another widget tag on the same
        // point, or by a widget range that overlaps the point. An alarm is matched only by point.
        val point = target.point
        val fromWidget = target.id in otherWrites.widgetTags ||
            otherWrites.widgetTags.any { samePoint(it, target.id) } ||
            (point != null && otherWrites.widgets.any { widget -> widget.overlaps(point) })
        val fromAlarm = point != null && otherWrites.alarms.any { alarm -> alarm.overlaps(point) }

        // The wording says how a widget's command is treated: not refused when this rule only
        // steps the point, refused even in MANUAL for an internal tag, and otherwise refused
        // unless the block is in MANUAL.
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

        // Each message is kept only when its source matched, so a rule that no other writer
        // touches returns here with no issue.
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
            // A copied source must be readable, since read defaults to true.
            val source = usableTag(value.tagId, rule, block, part, index, what) ?: return
            if (!source.isNumeric) {
                issue(
                    IssueCode.OPERAND_NOT_NUMERIC, rule, block, part, index,
                    "${source.name} is a bit and cannot be written as a number",
                )
                return
            }
            // A raw copy needs an equal type, scale and offset; any other copy goes through the
            // source's engineering value as a 32-bit float in emitValue.
            if (!rawCopy(source, destination)) {
                // A copy that is not raw goes through a 32-bit float; name what that does to these types.
                val why = buildList {
                    if (source.type == TvmType.INT32 || source.type == TvmType.UINT32) {
                        // 16,777,216 is 2^24: a 32-bit float holds every integer up to there
                        // exactly, so larger 32-bit integers lose their low digits.
                        add("above 16,777,216 its last digits are rounded")
                    }
                    if (destination.type == TvmType.UINT32) {
                        // The float path converts to a 32-bit integer without the soft flag, so a
                        // value from 2^31 up stops the rule page.
                        add("from 2,147,483,648 up it stops the rule page")
                    }
                }
                if (why.isNotEmpty()) {
                    issue(
                        IssueCode.VALUE_ROUNDED, rule, block, part, index,
                        "$what is copied from ${source.name} through a 32-bit float: ${why.joinToString("; ")}",
                    )
                }
            }
        } else {
            // A constant is checked against the destination's type, scale and offset by
            // validateConstant.
            validateConstant(rule, block, destination, value.constant, part, index, what)
        }
    }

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
        // rawConstant returns null when the constant, converted to a raw value, is not finite or
        // falls outside the tag type's range.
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
            // The warning shows what will actually be written, converted back to engineering
            // units. Example: scale 0.5, offset 0 and constant 1.3 give raw 2.6, which rounds to 3
            // and is shown as 1.5.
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

    private fun partOf(branch: Branch): IssuePart =
        if (branch == Branch.THEN) {
            IssuePart.THEN_ACTION
        } else {
            IssuePart.ELSE_ACTION
        }

    /**
     * Messages number actions from 1, so index 0 reads "THEN action 1".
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

        // More than 8 actions is reported, but each action is still checked below.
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
            // Only the earliest clashing action is named. Example: THEN actions 1 and 3 both write
            // tag A, so action 3 is reported as "THEN action 3 and THEN action 1 both act on A".
            if (earlier >= 0) {
                // The wording follows the kind of clash conflict() found: a tag written twice, two
                // page changes, or two message window actions.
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
        // Only actions that name a tag count; an unset target is reported elsewhere.
        fun writesTo(action: LogicAction) =
            action.kind.writesTag && action.tagId.isNotEmpty()

        // Each ELSE action is matched against the THEN list. The same id in both lists is allowed,
        // since the block's result picks one list per scan; this catches two different ids that
        // share a point.
        for ((index, action) in otherwise.withIndex()) {
            if (!writesTo(action)) continue
            // The first THEN action on the same point is named.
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

    /**
     * Two writes clash on the same id or on overlapping points, and an unset first id clashes with
     * nothing. Other actions clash only with their own family: two page changes, or any two
     * message actions, so a SHOW followed by a CLOSE also clashes.
     */
    private fun conflict(a: LogicAction, b: LogicAction): Boolean =
        if (a.kind.writesTag && b.kind.writesTag) {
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
        // Returns false when either tag is unknown or has no point, so an invalid id never reports
        // an overlap.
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
                // "@previous" is accepted without being one of the project's monitoring pages; an
                // empty id and an unknown page get different wording.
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

            // isBlank also refuses text made only of spaces.
            ActionKind.SHOW_MESSAGE -> if (action.text.isBlank()) {
                issue(IssueCode.MESSAGE_EMPTY, rule, block, part, index, "$name has no text to show")
            }

            else -> Unit
        }

        // A phone-only action does nothing on a profile that does not run phone actions.
        if (action.kind.phoneOnly && !targetProfile.runsPhoneActions) {
            // The issue names the target profile, since phone-only actions depend on it.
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
        // read is false: a write target need not be readable, unlike a step target, which starts
        // from its value.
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
            return
        }

        // Check whether a widget also writes the target.
        widgetAlsoWrites(rule, block, target, part, index)

        val value = action.value
        // A numeric target accepts whatever validateValue accepts; only a bit target has the extra
        // rules below.
        if (!target.isBit) {
            validateValue(rule, block, target, value, part, index, "$name's value")
            return
        }

        // A bit target copied from a tag needs a bit source; a constant must be exactly 0 or 1,
        // which emitWrite then stores as a raw bit.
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

        // The message gives one reason: not writable first, otherwise not readable.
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

        widgetAlsoWrites(rule, block, target, part, index, stepOnly = !alsoWritten)

        // A step from a tag must be numeric, and its sign is only known at run time. A constant
        // uses !(x > 0), which also reports NaN, since every comparison with NaN is false.
        val step = action.step
        if (step.fromTag) {
            val source = usableTag(step.tagId, rule, block, part, index, "$name's step")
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

        // A constant limit is checked as a value of the target tag, so it must fit the tag and may
        // be reported as rounded, like a written constant.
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
        // Only the first problem, in this order, is reported; a phone book or library id is looked
        // up only once the count and uniqueness checks pass.
        val problem = when {
            action.phoneIds.isEmpty() -> "has no recipient"

            action.phoneIds.size > 2 ->
                "has ${action.phoneIds.size} recipients; at most 2"

            // Example: recipients [a, a] make a set of size 1 against a list of size 2, so the
            // action "names the same recipient twice".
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

        // Errors carry the parser's position in the formula as the issue index.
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
                // Example: a formula whose inputs are scaled tags needs more stack than the same
                // formula on plain tags, since each scaled tag takes two places while it loads.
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
                // On success the formula becomes the set of input indices it uses; after a parse
                // error it is null, and the unused and unset checks below are skipped.
                parsed.letters
            }
        }

        // Every input the block has and every input the formula uses is checked.
        val lastUsed = formula?.maxOrNull() ?: -1
        val inputCount = maxOf(block.inputs.size, lastUsed + 1)

        for (i in 0 until inputCount) {
            val input = block.inputs.getOrNull(i)
            val set = input?.isSet == true
            val name = mathInputName(i)

            // After a parse error every set input still has its tag or block checked, and unset
            // inputs are not reported.
            when {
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

                // input cannot be null here: a null input is never set, so the previous branch
                // took it.
                input!!.source == InputSource.TAG ->
                    usableTag(input.tagId, rule, block, IssuePart.INPUT, i, name)

                else ->
                    blockRef(input.blockId, rule, block, position, IssuePart.INPUT, i, name)
            }
        }

        validateMathOutput(rule, block)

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
        // A missing input or an unknown tag counts as one place; other checks report those
        // problems.
        input == null -> 1
        input.source == InputSource.BLOCK -> 1
        else -> {
            val tag = tags[input.tagId] ?: return 1
            // Two places match loadEngineering, which pushes a scale or offset constant on top of
            // the loaded value before combining them.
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
        // Without an output the fallback only becomes the block's float value, so it only has to
        // be a finite float; with an output, validateConstant checks it against the tag.
        if (!math.writes) {
            // Example: a fallback of 1e39 becomes Infinity as a Float and is reported.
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

        // read is false, so an output tag need not be readable.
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

        // A formula's value is a float, so a bit output is refused.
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

        // isSet is false when neither a tag nor a block has been chosen.
        if (!condition.isSet) {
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

                // A kind without a result bit cannot serve as a condition; the message names the
                // math block as that case.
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

                // A tag condition must be a bit, which mathBlock reads directly as a truth value.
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

        // Each entry pairs an input index with the role it plays for this kind, so the same index
        // may mean different things for different kinds.
        for ((index, role) in read) {
            val input = block.inputs.getOrNull(index)
            val label = role.label

            when {
                // An unwired optional role, such as a timer's reset, is not reported; requiredRole
                // says which roles must be wired.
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

                // The VALUE role takes a number; every other role is a condition and is checked
                // like a logic input.
                role == InputRole.VALUE ->
                    validateValueInput(rule, block, position, index, input, label)

                else ->
                    validateInput(rule, block, position, index, input, label)
            }
        }

        validateNumbers(rule, block)
        validateValueOutput(rule, block)

        // Stateful blocks use their stored lists through listsOf, while logic blocks go through
        // actionLists.
        val (then, otherwise) = listsOf(block)
        validateList(rule, block, Branch.THEN, then)
        validateList(rule, block, Branch.ELSE, otherwise)
        validateAliases(rule, block, then, otherwise)
    }

    // How a block uses a tag.
    internal enum class How { READ, WRITE, MANUAL }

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
                // A bit tag cannot feed a numeric role.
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
                val producer = blockRef(input.blockId, rule, block, position, IssuePart.INPUT, index, role) ?: return
                // Only a math block gives a number; emitInput and the hysteresis code read that
                // block's value variable.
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
        // A number taken from a tag only has to be numeric here; its range is only known at run
        // time, where pushTime and pushPreset clamp it.
        numbersOf(block).forEach { number ->
            val value = number.value
            if (value.fromTag) {
                // return@forEach moves on to the next number, not out of validateNumbers, so the
                // hysteresis check below still runs.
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
                return@forEach
            }

            val constant = value.constant
            val range =
                when (number.part) {
                    IssuePart.TIME1,
                    IssuePart.TIME2,
                    -> {
                        // 2,147,483 seconds is 2,147,483,000 ms, just below 2^31, so pushTime's
                        // millisecond value fits a signed 32-bit integer.
                        val ceiling = 2.147483E6
                        if (constant.isNaN() || constant.isInfinite() || constant < 0.0 || constant > ceiling) {
                            "must be from 0 to ${plain(ceiling)} seconds"
                        } else {
                            null
                        }
                    }

                    IssuePart.PRESET -> {
                        // A preset is pushed as a 32-bit integer by pushPreset, and 1e9 fits one;
                        // a fraction is refused, since toInt would drop it.
                        val ceiling = 1.0E9
                        if (constant.isNaN() ||
                            constant.isInfinite() ||
                            constant != floor(constant) ||
                            constant < 0.0 ||
                            constant > ceiling
                        ) {
                            "must be a whole number from 0 to ${plain(ceiling)}"
                        } else {
                            null
                        }
                    }

                    else -> {
                        // Any other number, such as a hysteresis limit, is pushed as a float, so
                        // it only has to stay finite as one.
                        if (constant.toFloat().let { it.isNaN() || it.isInfinite() }) {
                            "is beyond what a 32-bit float can hold"
                        } else {
                            null
                        }
                    }
                }
            if (range != null) {
                issue(
                    IssueCode.PRESET_INVALID,
                    rule,
                    block,
                    number.part,
                    null,
                    "${number.what}, ${plain(constant)}, $range",
                )
            }
        }

        // Only two constant limits are compared; a limit that is not a finite float has already
        // been reported by the loop above.
        if (block.kind == BlockKind.HYSTERESIS) {
            val band = block.hysteresis
            val high = band.high
            val low = band.low
            if (!high.fromTag && !low.fromTag) {
                val highValue = high.constant.toFloat()
                val lowValue = low.constant.toFloat()
                // The order is compared on the Double values, after both have been checked as
                // finite floats.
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
                            "${plain(low.constant)}, is above the high limit, " +
                            plain(high.constant),
                    )
                }
            }
        }
    }

    // The value output has to be a writable numeric tag that no action of the
    // same block also writes.
    private fun validateValueOutput(rule: RuleSource, block: LogicBlock) {
        // A block without a value target has nothing to check.
        val target = block.valueTarget ?: return
        // The trailing false is read, so the value output need not be readable.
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
        // Both lists become (branch, indexed action) pairs, so the message can name the clashing
        // action.
        val rungs =
            then.withIndex().map { Branch.THEN to it } +
                otherwise.withIndex().map { Branch.ELSE to it }

        // Only the first clash is reported.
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
        // A block without a manual tag is not a candidate.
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
        // A tag with no type is refused before the bit and readability checks.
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

        // Reasons are tried in order: not a bit, unreadable, then switched off; an internal manual
        // tag must be switched on as well.
        val reason =
            when {
                !tag.isBit -> "it is a number, and the mode is a bit: 1 for MANUAL, 0 for AUTO"
                !tag.readable -> "it cannot be read"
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
        // Only blocks whose tag passed every check are queued, so checkManualTargets can look
        // their tag up with getValue.
        manualCandidates += rule to block
    }

    // A manual tag that an enabled block writes, directly or at the same
    // point, is reported on the mode block.
    private fun checkManualTargets(rules: List<RuleSource>) {
        // Writers come only from enabled rules and enabled blocks.
        val writers = programWriters(rules)
        for ((rule, block) in manualCandidates) {
            // validateManual queues only blocks whose tag was found in tags, so getValue finds it
            // here.
            val tag = tags.getValue(block.manualTagId)
            // Example: a mode tag and a coil that some block writes share a point; samePoint finds
            // the coil's writer, and the message reads "writes Coil, at the same point".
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
    internal class Writer(
        val rule: RuleSource,
        val block: LogicBlock,
        val tagId: String,
        val part: IssuePart,
        val index: Int?,
    )

    /**
     * Math and single-output logic blocks give at most one writer; action-list kinds go through
     * listWriters, and stateful kinds add their value target.
     */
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
        // A linked map keeps the order first seen, and getOrPut keeps the first place found.
        // Example: THEN index 2 and ELSE index 0 both write tag A, giving one writer at THEN index
        // 2.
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
        // Disabled rules and blocks write nothing at run time, so they are left out.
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
        // Two writers clash on the same id or on tags whose points overlap.
        fun clash(
            writer: Writer,
            other: Writer,
        ) = writer.tagId == other.tagId || samePoint(writer.tagId, other.tagId)

        val writers = programWriters(rules)
        // Each writer is reported on its own, so a clash between blocks X and Y gives one issue on
        // each. The identity test on the block means writes from one block never rival each other.
        writers.forEach { writer ->
            val rivals =
                writers.filter { other ->
                    other.block !== writer.block && clash(writer, other)
                }
            if (rivals.isNotEmpty()) {
                // An id missing from tags is named "this tag".
                val tag = tags[writer.tagId]?.name ?: "this tag"
                // The writer comes first, then its rivals, one place per rule page and block,
                // joined by CheckSingleWriterPlaceLabel.
                val places =
                    (listOf(writer) + rivals)
                        .distinctBy { it.rule.pageId to it.block.id }
                        .joinToString(", ", transform = CheckSingleWriterPlaceLabel)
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
    internal class Use(
        val tagId: String,
        val part: IssuePart,
        val index: Int?,
        val how: How,
    )

    private fun usesOf(block: LogicBlock): List<Use> {
        val uses = mutableListOf<Use>()
        /**
         * add skips an empty id, so unset slots never become uses.
         */
        fun add(
            id: String,
            part: IssuePart,
            index: Int?,
            how: How,
        ) {
            if (id.isNotEmpty()) {
                uses += Use(id, part, index, how)
            }
        }

        when (block.kind) {
            BlockKind.MATH -> {
                val math = block.math
                // A math block reads only the inputs that RuleText.lettersOf returns, and never a
                // compare operand, since its inputs are values.
                RuleText.lettersOf(block).forEach { k -> addInputUses(this, uses, k, block.inputs.getOrNull(k), false) }
                if (math.runWhen == RunWhen.WHILE && math.condition.isSet &&
                    math.condition.source == InputSource.TAG
                ) {
                    add(math.condition.tagId, IssuePart.CONDITION, null, How.READ)
                }
                // An empty output id adds no use.
                add(math.outputTagId, IssuePart.MATH_OUTPUT, null, How.WRITE)
            }

            BlockKind.LOGIC -> {
                // Logic inputs also add the operand tag of a comparison with a numeric tag.
                block.inputs.forEachIndexed { position, input -> addInputUses(this, uses, position, input, true) }
                val (then, otherwise) = actionLists(block)
                // With no stored action list, the block's output comes through actionLists and is
                // reported as OUTPUT, without an index.
                addListUses(this, uses, then, otherwise, block.actions == null)
            }

            BlockKind.TIMER,
            BlockKind.COUNTER,
            BlockKind.LATCH,
            BlockKind.HYSTERESIS,
            -> {
                rolesRead(block).forEach { (position, role) ->
                    val input = block.inputs.getOrNull(position)
                    // A VALUE input reads a number, so no compare operand is added for it.
                    addInputUses(this, uses, position, input, role != InputRole.VALUE)
                }
                numbersOf(block).forEach { stored ->
                    if (stored.value.fromTag) {
                        add(stored.value.tagId, stored.part, null, How.READ)
                    }
                }
                val (then, otherwise) = listsOf(block)
                addListUses(this, uses, then, otherwise, false)
                block.valueTarget?.let { add(it, IssuePart.VALUE_OUTPUT, null, How.WRITE) }
            }
        }

        /**
         * The manual tag is recorded for every kind, with How.MANUAL, so checkInternalOverlap can
         * tell it from a write.
         */
        add(block.manualTagId, IssuePart.MODE, null, How.MANUAL)
        return uses
    }

    // Adds the read of a tag input; with withOperand, also the operand tag of a compare with a numeric tag.
    private fun addInputUses(
        compiler: LogicCompiler,
        list: MutableList<Use>,
        index: Int,
        input: LogicInput?,
        withOperand: Boolean
    ) {
        // Only a set input that reads a tag adds a use; block inputs read variables, not tags.
        if (input == null || !input.isSet || input.source != InputSource.TAG) return
        addUse(list, input.tagId, IssuePart.INPUT, index, How.READ)
        // A compare with a numeric tag also reads the second one.
        if (withOperand && input.comparesWithTag) {
            // A bit tag's operand is never added, matching emitInput, which reads a bit tag alone.
            val tag = compiler.tags[input.tagId]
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
        // Both lists are walked in Branch order, THEN first.
        for (branch in Branch.entries) {
            val options: List<LogicAction> = if (branch == Branch.THEN) thenActions else elseActions
            options.forEachIndexed { i, action ->
                val part: IssuePart =
                    if (!asOutput) compiler.partOf(branch)
                    else (if (branch == Branch.THEN) IssuePart.OUTPUT_TRUE else IssuePart.OUTPUT_FALSE)
                // As outputs the actions carry no index, since the block then has a single output
                // rather than numbered actions.
                val index: Int? = if (asOutput) null else i
                for (tagId in compiler.readsOf(action)) {
                    addUse(list, tagId, part, index, How.READ)
                }
                if (action.kind.writesTag) {
                    // The write is added after the action's reads, so a STEP adds both a read and
                    // a write of its target.
                    addUse(list, action.tagId, if (asOutput) IssuePart.OUTPUT else compiler.partOf(branch), index, How.WRITE)
                }
            }
        }
    }

    // Reports internal tags that sit at one point: each is a separate variable, so what is written
    // through one is not seen through the other in the same scan.
    private fun checkInternalOverlap(rules: List<RuleSource>) {
        // The first use of each internal tag, where a report on it points.
        val first = LinkedHashMap<String, CheckInternalOverlapFirst>()
        // Internal tags that some enabled block writes; a manual tag goes in manualTagIds instead.
        val writers = HashSet<String>()
        val manualTagIds = HashSet<String>()
        // Only enabled rules and blocks are scanned, as at run time.
        for (source in rules.filter { it.content.enabled }) {
            for (block in source.content.blocks.filter { it.enabled }) {
                for (use in usesOf(block)) {
                    val tag = tags[use.tagId] ?: continue
                    if (!tag.internal) continue
                    // Only the first use of each tag is kept as the place for a report; later uses
                    // only add to the writer and manual sets.
                    if (first[use.tagId] == null) first[use.tagId] = CheckInternalOverlapFirst(source, block, use)
                    when (use.how) {
                        How.WRITE -> writers.add(use.tagId)
                        How.MANUAL -> manualTagIds.add(use.tagId)
                        else -> {}
                    }
                }
            }
        }

        val list = first.values.toList()
        // Each pair of distinct internal tags is compared once, with j below i, and the report
        // goes on the later tag's first use. Example: P is read first and Q is written later at
        // the same point, so the issue points at Q's first use.
        for (i in list.indices) {
            for (j in 0 until i) {
                val a = list[j].use.tagId
                val b = list[i].use.tagId
                if (!samePoint(a, b)) continue
                // Not reported when both are written, or when one is a manual tag and the other is written.
                if (a in writers && b in writers) continue
                // A manual tag paired with a written tag at one point is covered by
                // checkManualTargets, so it is skipped here.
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

    private fun checkCommLoss(rules: List<RuleSource>) {
        // Every write to a tag on a gateway, with its place; held gathers the devices that some
        // refreshed block writes in both branches.
        val levels = ArrayList<CheckCommLossLevel>()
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

                    // A math block and a single-output logic block always write their target, so
                    // they count as covering both branches.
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
        // Each device is listed once, in the order its first write was found.
        for (device in branches) {
            // A device with at least one guarded write from a refreshed block gets no report, even
            // if other blocks write it without that guard.
            if (device in held) continue
            val members = levels.filter { commLossDevice(it.tag) == device }
            // The report points at the first write found for the device.
            val spot = members.first()
            // Each block is named once.
            val byRule = members
                .distinctBy { it.rule.pageId to it.block.id }
                .joinToString(", ", transform = CheckCommLossBlockLabel)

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
        // A tag with no point, or with a point that has no device, forms its own group keyed by
        // its id.
        val point = tag.point ?: return "tag:${tag.id}"
        return point.device ?: "tag:${tag.id}"
    }

    private fun deviceName(tag: LogicTag): String {
        // A tag without a point is named through the tag itself.
        val point = tag.point ?: return "The device of ${tag.name}"
        val slave = "Slave ${point.unit}"
        // A gateway that context.gateways does not list is named by its id.
        val name = context.gateways[point.gatewayId] ?: point.gatewayId
        return "$slave on $name"
    }

    private fun checkCommLossLevel(
        compiler: LogicCompiler,
        list: MutableList<CheckCommLossLevel>,
        source: RuleSource,
        block: LogicBlock,
        refreshed: Boolean,
        held: MutableSet<String>,
        tagId: String,
        part: IssuePart,
        index: Int?,
        both: Boolean
    ) {
        // Unknown tags and tags that are not on a gateway are not recorded.
        val tag = compiler.tags[tagId]
        val gatewayTag = if (tag != null && tag.onGateway) tag else null
        if (gatewayTag == null) return

        list.add(CheckCommLossLevel(source, block, gatewayTag, part, index))
        // Only a write in both branches from a refreshed block, with no manual tag, marks its
        // device as held.
        if (both && refreshed) {
            held.add(commLossDevice(gatewayTag))
        }
    }

    private fun actionLists(block: LogicBlock): Pair<List<LogicAction>, List<LogicAction>> =
        block.actionLists(tags)

    private fun listsOf(block: LogicBlock): Pair<List<LogicAction>, List<LogicAction>> {
        val rows = block.actions
        // The stored lists, or two empty lists when the block has none.
        return if (rows != null) Pair(rows.then, rows.otherwise) else Pair(emptyList(), emptyList())
    }

    /** Everything the block may write, by the tag id it writes it to. */
    private fun targetsOf(block: LogicBlock): List<String> {
        // Gen's constructor receives these targets, and any field tag among them gets a read-write
        // variable.
        val (t, f) = actionLists(block)
        val actionTargets = (t + f).filter { it.kind.writesTag }.map { it.tagId }
        // Numeric targets are added for MATH and, when set, for TIMER and COUNTER value targets.
        val numericTargets = when (block.kind) {
            BlockKind.LOGIC, BlockKind.LATCH, BlockKind.HYSTERESIS -> emptyList()
            BlockKind.MATH -> listOf(block.math.outputTagId)
            BlockKind.TIMER, BlockKind.COUNTER -> listOfNotNull(block.valueTarget)
        }
        // Empty ids are dropped and repeats merged.
        return (actionTargets + numericTargets).filter { it.isNotEmpty() }.distinct()
    }

    private fun rawConstant(destination: LogicTag, constant: Double): RawConstant? {
        val dtype = destination.type ?: return null
        // The inverse of engineering = raw * scale + offset. Example: offset 10 and scale 0.5 with
        // constant 20 give raw 20.
        val raw = (constant - destination.offset) / destination.scale
        if (raw.isInfinite() || raw.isNaN()) return null

        // A float destination keeps the raw value as it is and is never reported as rounded.
        if (dtype == TvmType.FLOAT32) {
            val value = raw.toFloat()
            // Only a finite value is kept.
            if (value.isInfinite() || value.isNaN()) return null
            return RawConstant(TvmValue.f32(value), false)
        }

        // A near-whole result snaps to the whole number; anything else rounds half away from zero.
        val whole = TikaVm.isWhole(raw)
        // Example: raw 2.5 rounds to 3 and -2.5 to -3, both flagged as rounded; a raw value that
        // isWhole accepts snaps to that whole number without the flag.
        val rounded = if (whole) round(raw) else roundHalfAway(raw)
        // The range is the tag type's own range, not the widened comparison domain, so an INT16
        // tag refuses 40000.
        val range = TvmRange.of(dtype)
        if (rounded < range.first || rounded > range.last) return null
        // INT16 and INT32 become signed 32-bit values and the unsigned types unsigned ones; the
        // range check above keeps toInt from wrapping.
        val value = when (dtype) {
            TvmType.INT16, TvmType.INT32 -> TvmValue.i32(rounded.toLong().toInt())
            else -> TvmValue.u32(rounded.toLong())
        }
        return RawConstant(value, !whole)
    }

    /**
     * Only these roles must be wired; every other role may stay unset.
     */
    private fun requiredRole(kind: BlockKind, role: InputRole) = when (kind) {
        BlockKind.LOGIC, BlockKind.MATH -> false
        BlockKind.TIMER -> role == InputRole.IN
        BlockKind.COUNTER -> role == InputRole.UP
        BlockKind.LATCH, BlockKind.HYSTERESIS -> true
    }

    private fun roleInput(block: LogicBlock, index: Int): LogicInput? =
        block.inputs.getOrNull(index)?.takeIf { it.isSet }


    /**
     * Time 2 is listed only for timer types that use it, so the checks and the generated reads
     * skip it otherwise.
     */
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

    companion object {

        /**
         * Example: 2.5 gives 3, -2.5 gives -3, and 2.4 gives 2.
         */
        fun roundHalfAway(x: Double): Double =
            if (x >= 0) Math.floor(x + 0.5) else -Math.floor(-x + 0.5)

        /**
         * Rounds through the absolute value and restores the sign; pushTime uses it for
         * milliseconds. Example: -1.5 gives a = 1.5, f = 1, r = 2, so -2.
         */
        fun halfAwayFromZero(x: Double): Double {
            val a = Math.abs(x)
            val f = Math.floor(a)
            val r = if (a - f >= 0.5) f + 1.0 else f
            return if (x < 0) -r else r
        }

        /**
         * The 16-bit types compare at the 32-bit width of the same sign; every other type is its
         * own domain.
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
                // Only the two 16-bit types need a widening step before a compare in their domain.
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
                // A range test has no single opcode; callers split it into two compares first.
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
            // A tag with no type has already been refused by validation, so reaching it here is an
            // internal error.
            val type = tag.type ?: error("fold on an unusable tag")
            require(!op.isRange) { "$op has two limits; fold it with foldRange" }

            // Example: scale -2 and offset 0 make "tag > 10" an operand of -5 with the mirrored
            // sense, since raw * -2 > 10 holds exactly when raw < -5.
            var operand = (constant - tag.offset) / tag.scale
            // Dividing both sides by a negative scale reverses the order, so the sense must flip with it.
            var sense = if (tag.scale < 0) op.mirrored else op

            if (type == TvmType.FLOAT32) {
                val value = operand.toFloat()
                // An operand beyond the float range fixes the answer. Example: "tag < 1e40" on a
                // float tag is beyond the largest float, so above is true and LT always holds; NaN
                // counts as not above.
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
                // A float compare needs no widening, so the widen opcode is null.
                return Fold.Compare(sense, TvmValue.f32(value), null)
            }

            // An integer tag has no value between two that are adjacent, so a limit can be tightened
            // to a whole number without changing which values satisfy it.
            if (TikaVm.isWhole(operand)) operand = Math.rint(operand)
            // Example: "tag > 2.5" on an integer tag becomes "> 2", "tag >= 2.5" becomes ">= 3",
            // and "tag == 2.5" can never hold.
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

            // The bounds are those of the widened domain, since the compare runs there; for a
            // 16-bit tag only a limit beyond the 32-bit range fixes the answer.
            val domain = domain(type)
            val range = TvmRange.of(domain)
            val low = range.first.toDouble()
            val high = range.last.toDouble()

            val fixed: Boolean? =
                when (sense) {
                    // Example: GT with an operand at the domain's top can never hold, and GE with
                    // an operand at or below its bottom always holds; null means the test runs.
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

            // The operand is whole and inside the domain here, so the conversion to an integer
            // value is exact.
            val typed =
                if (domain == TvmType.INT32) TvmValue.i32(operand.toLong().toInt()) else TvmValue.u32(operand.toLong())
            // widenOpcode is null for 32-bit types, and emitCompare then emits no widening.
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
                    // BETWEEN is low <= tag <= high, an AND of two folds; OUTSIDE is tag < low or
                    // tag > high, an OR of two folds.
                    listOf(fold(tag, CompareOp.GE, low), fold(tag, CompareOp.LE, high))
                } else {
                    listOf(fold(tag, CompareOp.LT, low), fold(tag, CompareOp.GT, high))
                }

            // Either half fixed at this value decides the whole pair.
            val short = !between
            if (parts.any { it is Fold.Constant && it.value == short }) return Fold.Constant(short)

            val live = parts.filterIsInstance<Fold.Compare>()
            return when (live.size) {
                // When both halves are fixed at the neutral value, the answer is that value: true
                // for BETWEEN, false for OUTSIDE.
                0 -> Fold.Constant(between)
                // One half fixed at its neutral value leaves the other half as a single compare.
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
            // First the test as written; a folded answer is returned at once.
            val direct = foldRange(tag, op, low, high)
            if (direct is Fold.Constant) return direct.value

            // Then the BETWEEN form of the same limits: OUTSIDE is its negation, so a fixed
            // BETWEEN fixes both.
            val spanned = foldRange(tag, CompareOp.BETWEEN, low, high)
            if (spanned is Fold.Constant) return if (op == CompareOp.BETWEEN) spanned.value else !spanned.value

            // The live halves of the BETWEEN fold; a Fold.Constant cannot reach here, since that
            // case returned above.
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
            // The halves narrow the type's own raw span. An operator other than GE or LE, as a
            // negative scale's mirroring gives, leaves the answer open.
            var first = floor
            var last = ceiling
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
            // Example on an INT16 tag with scale 1: "between 3.2 and 3.8" folds to ">= 4" and "<=
            // 3"; first 4 is above last 3, so no value lies inside and BETWEEN is always false.
            if (first > last) {
                inside = false
            } else {
                // Example on an INT16 tag: "between -40000 and 40000" is not fixed by fold, whose
                // domain is INT32, but first stays at -32768 and last at 32767, so every value is
                // inside.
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
         * Whole numbers below 1e15 in size print without ".0"; any other value uses Double's own
         * text, such as 2.5 or 1.0E20.
         */
        fun plain(value: Double): String = if (value == floor(value) && abs(value) < 1e15) value.toLong().toString() else value.toString()

        /**
         * The issues of [candidate], a block being edited on [page], with all of [project]'s
         * rule pages compiled around it.
         */
        fun checkBlock(
            page: Page,
            candidate: LogicBlock,
            project: Project?,
            tags: Map<String, LogicTag>,
            other: OtherWrites,
            context: LogicContext,
        ): List<LogicIssue> = RulePageControllerEnvCompiler(page, project, tags, other, context)(candidate)
    }

    /**
     * Emits one program for one compile. written holds the field tags that enabled blocks write,
     * and it decides each field variable's access. Variables are numbered from 1 in the order
     * first touched and are shared by all rules, while the per-block maps are cleared at each
     * rule's start, since blocks only name blocks in their own rule.
     */
    internal inner class Gen(
        private val written: Set<String>,
    ) {
        /**
         * Timers, counters and states take their ids with a pre-increment, so ids start at 1 and
         * each final count equals its table's size.
         */
        private var counters = 0
        private var latchStates = 0
        /**
         * Probe ids start at 0 and are taken with a post-increment.
         */
        private var probeIds = 0
        private var states = 0
        private var timers = 0
        val asm = Asm()
        /**
         * One binding per variable number, in the order the numbers were handed out.
         */
        private val bindings: MutableList<TvmBinding> = ArrayList()
        private val fieldVar = LinkedHashMap<String, Int>()
        private val internalVar = LinkedHashMap<String, Int>()
        private val internalWrites = LinkedHashSet<Int>()
        private val manualTags = LinkedHashMap<String, String>()
        private val hidden: MutableList<Int> = ArrayList()
        /**
         * Variable numbers start at 1.
         */
        private var nextVar = 1
        private var nextEvent = 0
        private val tvmRules: MutableList<TvmRule> = ArrayList()
        private val rulePages = LinkedHashMap<Int, String>()
        private val compiled = LinkedHashMap<String, CompiledBlock>()
        private val outputs: MutableList<CompiledOutput> = ArrayList()
        private val ranges: MutableList<IntRange> = ArrayList()
        /**
         * Field tags the program reads, plus device manual tags, in first-seen order.
         */
        private val readTags = LinkedHashSet<String>()
        private val events = LinkedHashMap<Int, CompiledEvent>()
        /**
         * Per-rule maps from block id to that block's variables, filled as each block is generated
         * and read by later blocks in the same rule.
         */
        private val resultVar = HashMap<String, Int>()
        private val readyVar = HashMap<String, Int>()
        private val valueVar = HashMap<String, Int>()
        private val goodVar = HashMap<String, Int>()
        private var needsGood: Set<String> = emptySet()

        /** The one register holding [tagId]'s value, allocated the first time anything touches it. */
        fun variable(tagId: String): Int {
            // getValue requires every referenced tag to be in tags, as the class comment states.
            val tag = tags.getValue(tagId)
            return if (tag.internal) {
                // An internal tag is always read-write.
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
            // Stores the value on the stack top into the tag's variable; flags passes through to
            // the store, and callers use 1 for the checked store of narrower integer types.
            val slot = variable(tagId)
            if (tags.getValue(tagId).internal) {
                // Internal stores are recorded for the build's internalWrites.
                internalWrites += slot
                asm.emit(0x41, slot, flags = flags)
            } else {
                asm.emit(0x40, slot, flags = flags)
            }
        }

        /** The field tags of [dependsOn], in order. Internal ones are only given a register. */
        private fun gated(dependsOn: Set<String>): LinkedHashSet<String> {
            // Internal tags get a variable here, so they are bound even when only read; they are
            // left out of the returned set, so readiness and quality gates cover only field tags.
            for (tagId in dependsOn) if (tags.getValue(tagId).internal) variable(tagId)
            return dependsOn.filterTo(LinkedHashSet()) { !tags.getValue(it).internal }
        }

        /** A hidden internal register of [type]. */
        fun internal(type: TvmType = TvmType.BOOL): Int {
            // Each hidden register takes the next variable number and is counted in hidden for the
            // build's size.
            val v = nextVar++
            bindings += TvmBinding(v, TvmSource.INTERNAL, type, TvmAccess.RW)
            hidden += v
            return v
        }

        fun rule(
            ruleId: Int,
            rule: RuleSource,
        ) {
            // The rule's code range starts where the shared code currently ends.
            val start = asm.code.size
            // Block ids are looked up only within one rule, so these maps start empty for each
            // rule.
            resultVar.clear()
            readyVar.clear()
            valueVar.clear()
            goodVar.clear()
            // Disabled blocks emit nothing, which validation allows because no enabled block may
            // name a disabled one.
            val blocks = rule.content.blocks.filter { it.enabled }
            // Good flags are allocated only for blocks that a stateful block depends on, directly
            // or through other blocks.
            needsGood = goodNeeded(blocks)
            for (block in blocks) {
                when (block.kind) {
                    BlockKind.LOGIC -> logicBlock(rule, block)
                    BlockKind.MATH -> mathBlock(rule, block)
                    BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS -> statefulBlock(rule, block)
                    else -> {}
                }
                // The manual tag is recorded after each block's code, in block order.
                manual(block)
            }
            asm.emit(0xFF)
            // ranges keeps each rule's span, which finish sums to get the rule's cost.
            ranges += start until asm.code.size
            // The instruction count is the span's length, closing instruction included.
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
            // With nothing to wait for, no test is emitted and the block counts as ready every
            // scan.
            if (dependsOn.isNotEmpty() || upstream.isNotEmpty()) {
                asm.emit(0x02, ready)
                // From the second condition on, each one is combined with the running value, so n
                // conditions leave a single value.
                var count = 0
                for (tagId in dependsOn) {
                    // Each field tag is tested against the READ_ONCE quality mask.
                    asm.emit(0x07, variable(tagId), TvmQuality.READ_ONCE_MASK)
                    if (count++ > 0) asm.emit(0x20)
                }
                for (blockId in upstream) {
                    // Each upstream block contributes its own ready variable.
                    asm.emit(0x02, readyVar.getValue(blockId))
                    if (count++ > 0) asm.emit(0x20)
                }
                asm.emit(0x21)
                asm.jump(0x30, end)
            }
            // The probe comes after the gate, so it marks scans in which the block passed
            // readiness.
            val probe = probeIds++
            asm.probeNext(probe, TvmProbe.Kind.EXECUTED)
            asm.emit(0x06, 0, 1)
            asm.emit(0x41, ready)
            return probe
        }

        /** The blocks that stateful blocks name, directly or through the blocks they name in turn. */
        private fun goodNeeded(blocks: List<LogicBlock>): Set<String> {
            // Walks breadth-first over named blocks, each id once. Example: timer T names logic L,
            // which names math M, so the set is {L, M}.
            val byId = blocks.associateBy { it.id }
            val set = LinkedHashSet<String>()
            val deque = ArrayDeque<String>()

            fun need(names: List<String>) {
                for (name in names) if (set.add(name)) deque.addLast(name)
            }

            for (block in blocks.filter { it.isStateful }) need(namedBlocks(block))
            while (deque.isNotEmpty()) {
                val block = byId[deque.removeFirst()]
                // An id that is not among the enabled blocks is skipped.
                if (block != null) need(namedBlocks(block))
            }
            return set
        }

        /** Allocates a good-flag variable for a block whose quality is needed downstream. */
        private fun goodFlag(block: LogicBlock): Int? =
            if (block.id in needsGood) internal().also { goodVar[block.id] = it } else null

        /**
         * Pushes the combined good flags of the named upstream blocks; with no upstream block
         * it pushes true.
         */
        private fun pushNamedGood(named: Collection<String>) {
            // With no upstream block, true is pushed, so the block's good flag follows only its
            // tag gate.
            if (named.isEmpty()) {
                asm.emit(6, 0, 1)
                return
            }
            // Example: upstream [A, B] pushes A's flag, then B's, and combines them into one
            // value.
            named.forEachIndexed { index, id ->
                asm.emit(2, goodVar.getValue(id))
                if (index > 0) asm.emit(32)
            }
        }

        private fun manual(block: LogicBlock) {
            // ifEmpty { return } leaves the function for a block without a manual tag.
            val tagId = block.manualTagId.ifEmpty { return }
            manualTags[block.id] = tagId
            // An internal manual tag gets a variable; a device one joins the read set.
            if (tags.getValue(tagId).internal) variable(tagId) else readTags += tagId
        }

        /**
         * On a raised error flag, every operand in types is dropped in reverse push order before
         * the jump to policy, so that path starts with the stack as it was before the operands.
         */
        private fun dropAllOnError(types: List<TvmType>, policy: Int) {
            val proceed = asm.label()
            asm.emit(8)
            asm.jump(48, proceed)
            // asReversed drops the last-pushed operand first.
            for (type in types.asReversed()) drop(type)
            asm.jump(49, policy)
            asm.mark(proceed)
        }

        /**
         * Each tag's GOOD test is combined with the previous one, so a single jump to fallback
         * covers them all.
         */
        private fun qualityGate(dependsOn: Set<String>, fallback: Int) {
            dependsOn.forEachIndexed { index, tagId ->
                asm.emit(7, variable(tagId), TvmQuality.GOOD.mask)
                if (index > 0) asm.emit(32)
            }
            asm.jump(48, fallback)
        }

        /**
         * Used before code whose error flag is tested afterwards, so only that code's error is
         * seen.
         */
        private fun clearErrorFlag() {
            asm.emit(8)
            asm.emit(48, 0)
        }

        /**
         * Used by the early-exit paths to take one value of type off the stack, so the stack stays
         * balanced when code is skipped.
         */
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
            // Each logic block gets a result variable and a ready variable; it gets a good flag
            // only when needsGood holds its id.
            val result = internal().also { resultVar[block.id] = it }
            val ready = internal().also { readyVar[block.id] = it }
            val good = goodFlag(block)
            val (thenActions, elseActions) = actionLists(block)
            val allActions = thenActions + elseActions

            // Tags the block reads directly, and the upstream blocks it names.
            val dataTags = LinkedHashSet<String>()
            val named = LinkedHashSet<String>()
            // Block inputs become upstream dependencies; tag inputs become data tags, plus the
            // operand of a comparison with a numeric tag.
            for (input in block.inputs) when (input.source) {
                InputSource.BLOCK -> named += input.blockId
                InputSource.TAG -> {
                    dataTags += input.tagId
                    if (input.comparesWithTag && tags.getValue(input.tagId).isNumeric) dataTags += input.operandTagId
                }
                else -> Unit
            }
            // Tags that actions read, such as a copied value or a step's target, step and limit,
            // are gated with the inputs.
            for (action in allActions) dataTags += readsOf(action)
            val dependsOn = gated(dataTags)
            readTags += dependsOn

            val producedTags = allActions
                .filter { it.kind.writesTag }
                .map { it.tagId }
                .distinct()

            // One pair of slots per distinct STEP target.
            val stepSlots = LinkedHashMap<String, StepSlots>()
            // Each STEP target gets a float slot for its held value and a flag that says whether a
            // step has set it; every step on that tag in either list shares them.
            for (action in allActions) if (action.kind == ActionKind.STEP) {
                stepSlots.getOrPut(action.tagId) { StepSlots(internal(TvmType.FLOAT32), internal()) }
            }

            val end = asm.label()
            // Returns the probe that marks passing readiness, kept as the block's readyProbe.
            val readyGate = readiness(ready, dependsOn, named, end)

            // Without good data on every read tag the block jumps to its no-data policy.
            val noDataExit = asm.label()
            val gated = dependsOn.isNotEmpty()
            // Only field tags are gated, so a block reading only internal tags has no no-data
            // path.
            if (gated) qualityGate(dependsOn, noDataExit)

            // Each input is probed, then combined with the previous ones by the gate.
            val inputProbes = block.inputs.mapIndexed { index, input ->
                emitInput(input)
                val probe = probeIds++
                asm.probeLast(probe)
                if (index > 0) asm.emit(combiner(block.gate))
                probe
            }
            // A negated gate is combined in its plain form and inverted once here.
            if (block.gate.negated) asm.emit(34)
            // The good flag is the combined flags of the named blocks; tag quality has already
            // passed the gate to get this far.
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
                    asm.emit(6, 0, 0)
                    asm.emit(65, good)
                }
                // OUTPUT_FALSE and OUTPUT_TRUE push the value they name, which the caller then
                // stores as the result; HOLD jumps to end, skipping levels, so targets keep what
                // the last scan wrote.
                when (block.noData) {
                    NoDataPolicy.OUTPUT_FALSE -> asm.emit(6, 0, 0)
                    NoDataPolicy.OUTPUT_TRUE -> asm.emit(6, 0, 1)
                    NoDataPolicy.HOLD -> asm.jump(49, end)
                    else -> Unit
                }
            }

            // With event actions the result is stored before the event code, which reads it; the
            // no-data path then stores its own pushed value unless the policy is HOLD.
            if (allActions.any { it.kind.isEvent }) {
                asm.emit(65, result)
                events(rule, block, Branch.THEN, thenActions, result, stepSlots)
                events(rule, block, Branch.ELSE, elseActions, result, stepSlots)
                if (gated) {
                    val proceed = asm.label()
                    asm.jump(49, proceed)
                    asm.mark(noDataExit)
                    policy()
                    if (block.noData != NoDataPolicy.HOLD) asm.emit(65, result)
                    asm.mark(proceed)
                }
            } else {
                // Without events, the computed path and the no-data path meet at the single result
                // store below.
                if (gated) {
                    val proceed = asm.label()
                    asm.jump(49, proceed)
                    asm.mark(noDataExit)
                    policy()
                    asm.mark(proceed)
                }
                asm.emit(65, result)
            }
            // WRITE actions and held step values run after the result is known, and on the no-data
            // path unless the policy is HOLD.
            levels(thenActions, elseActions, result, stepSlots)
            asm.mark(end)

            // Device tags written by the block are registered as outputs whatever path the scan
            // takes.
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
                resultVar = result,
                readyProbe = readyGate,
                fallbackProbe = readyProbe,
                inputProbes = inputProbes,
                actions = bundle,
                storeVar = internalOutput,
            )
        }

        // ---- device outputs --------------------------------------------------------------

        /**
         * Registers an output for every device tag the block produces. A tag written by a WRITE
         * action carries the block's refresh interval, clamped to 0..3600 seconds; any other
         * carries 0.
         */
        private fun deviceOutputs(rule: RuleSource, block: LogicBlock, all: List<LogicAction>, targets: List<String>) {
            // Example: refreshSeconds 7200 is clamped to 3600; a negative value becomes 0.
            val refresh = block.refreshSeconds.coerceIn(0, 3600)
            val written = all.filter { it.kind == ActionKind.WRITE }.map { it.tagId }.toSet()
            for (tagId in targets) {
                val tag = tags.getValue(tagId)
                // Only field tags become outputs; a target that is only stepped gets refresh 0.
                if (!tag.internal) outputs += CompiledOutput(variable(tagId), tagId, rule.pageId, block.id, if (tagId in written) refresh else 0, block.manualTagId)
            }
        }

        /** One record per tag-writing action, THEN branch first, keeping each action's index. */
        private fun compiledActions(thenList: List<LogicAction>, elseList: List<LogicAction>):
            List<CompiledAction> = buildList {
                for ((branch, list) in listOf(Branch.THEN to thenList, Branch.ELSE to elseList)) {
                    for ((index, action) in list.withIndex()) {
                        // Every action that writes a tag is recorded with its branch and index, so
                        // its variable can be traced back to the action.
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
                    // Only math blocks have a value variable, so only their values are compared
                    // with numbers.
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
                        // Both tags are compared in engineering units as floats, without folding.
                        emitTagComparison(asm, tag, tags.getValue(input.operandTagId), input.op, GenEmitInputRef1(this))
                    } else {
                        // A constant comparison is folded at compile time against the tag's raw
                        // value.
                        val fold = if (input.op.isRange) {
                            foldRange(tag, input.op, input.constant, input.constantHigh)
                        } else {
                            fold(tag, input.op, input.constant)
                        }
                        when (fold) {
                            is Fold.Constant -> asm.emit(6, 0, if (fold.value) 1 else 0)
                            is Fold.Compare -> emitCompare(asm, tag, fold, GenEmitInputRef2(this))
                            is Fold.Range -> {
                                emitCompare(asm, tag, fold.low, GenEmitInputRef3(this))
                                emitCompare(asm, tag, fold.high, GenEmitInputRef4(this))
                                // The two halves of a range join with AND for BETWEEN and OR for
                                // OUTSIDE, the same opcodes the gate combiner uses.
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
            if (input.op.isRange) {
                // The same split as foldRange: BETWEEN is >= low and <= high, OUTSIDE is < low or
                // > high.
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
            val rhs = constant.toFloat()
            // An infinite limit fixes the answer, tested with 0 standing for the stored value;
            // every finite value gives the same answer. Example: "< 1e40" becomes "< Infinity",
            // which always holds.
            if (rhs.isInfinite()) {
                asm.emit(6, 0, if (op.holds(0.0, rhs.toDouble())) 1 else 0)
                return
            }
            asm.emit(2, value)
            // The constant is pushed as the float's raw bits, and the compare runs at FLOAT32.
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
            // The WRITE targets of both lists; a step target among them also gets its held value
            // written in any branch that does not write it.
            val tags = (tThen + tElse).map { it.tagId }.toSet()

            val singlePair = tThen.singleOrNull()
            val singleElse = tElse.singleOrNull()
            // The legacy form handles exactly one WRITE per list on one shared tag; when
            // legacyLevels declines, the general form below runs.
            if (singlePair == null || singleElse == null || singlePair.tagId != singleElse.tagId ||
                !legacyLevels(singlePair, singleElse, result)
            ) {
                val join = asm.label()
                // When both lists act, the result selects one; when only one acts, the other
                // branch writes nothing.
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
            // Step targets that no WRITE covers have their held value written every time this code
            // runs, whichever branch was taken.
            for (tagId in slots.keys.filter { it !in tags }) {
                emitStanding(tagId, slots.getValue(tagId))
            }
        }

        /** Stepped tags in [stepping] that no action in [actions] writes. */
        private fun levelsStanding(
            slots: Map<String, StepSlots>, stepping: Set<String>,
            actions: List<LogicAction>,
        ) = slots.keys.filter {
            // Example: a step on A with THEN writing A and ELSE not: the ELSE branch writes A's
            // held value, so A is written in both branches.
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
            actions.forEach { gen.emitWrite(it) }
            for (tagId in levelsStanding(slots, stepping, actions)) {
                gen.emitStanding(tagId, slots.getValue(tagId))
            }
        }

        private fun legacyLevels(a: LogicAction, b: LogicAction, already: Int): Boolean {
            val tag = tags.getValue(a.tagId)
            if (tag.isBit) {
                // Example: a coil written 1 in THEN and 0 in ELSE stores the result; 0 in THEN and
                // 1 in ELSE stores its inverse.
                if (a.value.fromTag || b.value.fromTag || a.value.constant == b.value.constant)
                    return false // no pair of distinct constants to select between
                // Bit tag: the result itself, inverted when [a] writes 0.
                asm.emit(2, already)
                if (a.value.constant == 0.0) asm.emit(34)
                store(a.tagId)
                return true
            }
            // The numeric case picks one of the two values with the result and stores it once; a
            // failed quality guard on a tag source skips the store.
            val skip = asm.label()
            val joinL = asm.label()
            val end = asm.label()
            asm.emit(2, already)
            asm.jump(48, joinL)
            // Each branch guards its own source, so only the branch taken needs good quality.
            legacyLevelsGuard(skip, a.value)
            emitValue(asm, a.value, tag, GenLegacyLevelsRef1(this))
            asm.jump(49, end)
            asm.mark(joinL)
            legacyLevelsGuard(skip, b.value)
            emitValue(asm, b.value, tag, GenLegacyLevelsRef2(this))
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
            // A copy from a field tag is skipped unless that tag reads GOOD, so a bad reading is
            // not written.
            if (v.fromTag &&
                !tags.getValue(v.tagId).internal) {
                asm.emit(
                    7,
                    variable(v.tagId),
                    TvmQuality.GOOD.mask,
                )
                asm.jump(48, skip)
            }
            if (tag.isBit) {
                // A bit target copied from a tag takes the source's variable as it is; validation
                // has required that source to be a bit.
                if (v.fromTag) {
                    asm.emit(2, variable(v.tagId))
                } else {
                    // Bit tags take no scaling: store a raw 0/1.
                    asm.emit(6, 0, if (v.constant == 1.0) 1 else 0)
                }
            } else {
                emitValue(asm, v, tag, GenEmitWriteRef1(this))
            }
            store(action.tagId)
            asm.mark(skip)
        }

        /** Writes a stepped tag's held value once a step has set it. */
        private fun emitStanding(tagId: String, slots: StepSlots) {
            val skip = asm.label()
            // Until a step has set the flag, nothing is written.
            asm.emit(2, slots.isSet)
            asm.jump(48, skip)
            asm.emit(2, slots.value)
            // The held value is a float; convert it for non-float tags.
            if (tags.getValue(tagId).type != TvmType.FLOAT32) {
                // The held value is already raw after toRaw in emitStep, so only the conversion to
                // an integer is left.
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
            // Each call takes a new edge state, counted in the program's edge and latch states;
            // THEN and ELSE use different instructions for it.
            if (actions.none { it.kind.isEvent }) return
            val done = asm.label()
            asm.emit(2, cond)
            asm.emit(if (edge == Branch.THEN) 74 else 75, ++states)
            asm.jump(48, done)
            // Only STEP and phone-only actions run here; WRITE actions are left to levels.
            actions.forEachIndexed { index, action ->
                when {
                    action.kind == ActionKind.STEP ->
                        emitStep(action, slots.getValue(action.tagId))
                    action.kind.phoneOnly -> {
                        // Event ids start at 0 and key the build's events map, which records the
                        // action's page, block, branch and index.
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
                val s = step.constant.toFloat()
                if (s.isInfinite() || s.isNaN()) return
            }
            val skip = asm.label()
            val done = asm.label()
            // The error flag is cleared first, so only this step's arithmetic can raise it.
            clearErrorFlag()

            // The current held value is pushed first and stays under the new one; it is either
            // dropped on success or stored back on failure.
            asm.emit(2, slots.value)
            loadEngineering(asm, tag, GenEmitStepRef1(this), true)
            loadEngineering(asm, tag, GenEmitStepRef2(this), true)
            pushOperand(step)
            // A step up adds the step and a step down subtracts it, both soft, so an overflow
            // raises the error flag rather than stopping the page.
            asm.emit(if (action.up) 36 else 37, type = TvmType.FLOAT32, softBit = 1)

            // The limit is applied in engineering units before the value is converted back to raw.
            pushOperand(action.limit)
            asm.emit(41, if (action.up) 3 else 4)
            asm.emit(41, if (action.up) 4 else 3)
            toRaw(tag)

            // The candidate is kept in the value slot, then accepted only if no error was raised,
            // a tag step is above 0, and the value lies inside rawBounds.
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

            // On success the old value under the new one is dropped and the set flag is raised.
            drop(TvmType.FLOAT32)
            asm.emit(6, 0, 1)
            asm.emit(65, slots.isSet)
            asm.jump(49, done)

            asm.mark(skip)
            // On failure the old value still on the stack is stored back, so the held value stays
            // as it was.
            asm.emit(65, slots.value)
            asm.mark(done)
        }

        private fun pushOperand(value: LogicValue) {
            // A tag operand is loaded in engineering units with soft scaling.
            if (value.fromTag) loadEngineering(
                asm,
                tags.getValue(value.tagId),
                GenPushOperandRef1(this),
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
            // Example: offset 10 and scale 2 turn an engineering 30 into raw 10, through 20.
            if (tag.offset != 0.0) {
                asm.emit(5, 0, tag.offset.toFloat().toRawBits())
                asm.emit(37, type = TvmType.FLOAT32, softBit = 1)
            }
            if (tag.scale != 1.0) {
                asm.emit(5, 0, tag.scale.toFloat().toRawBits())
                asm.emit(39, type = TvmType.FLOAT32, softBit = 1)
            }
            // Callers use the return value to decide whether the scaling could have raised the
            // error flag.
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

            // A math block has a ready variable and a float value, but no result bit.
            val ready = internal()
            readyVar[block.id] = ready

            val value = internal(TvmType.FLOAT32)
            valueVar[block.id] = value

            // rawResult holds the formula's float result before any conversion for the output tag.
            val rawResult = internal(TvmType.FLOAT32)
            val good = goodFlag(block)

            // The cast relies on validation having refused a formula that does not parse.
            val ast = Formula.parse(math.formula) as FormulaParse.Ok

            // Only the inputs the formula references are dependencies.
            val tagDeps = LinkedHashSet<String>()
            val blockDeps = LinkedHashSet<String>()
            // Letters are sorted so dependencies come in a fixed order; block.inputs[letter]
            // expects every letter the formula uses to have an input.
            for (letter in ast.letters.sorted()) {
                mathBlockDepend(tagDeps, blockDeps, block.inputs[letter])
            }
            // A condition counts only for a WHILE block.
            val condition =
                math.condition?.takeIf { math.runWhen == RunWhen.WHILE }
            if (condition != null) mathBlockDepend(tagDeps, blockDeps, condition)

            val gated = gated(tagDeps)
            readTags.addAll(gated)
            val done = asm.label()
            val skip = asm.label()

            val readiness = readiness(ready, gated, blockDeps, done)
            // A bad field tag jumps to skip, the error path, not to done.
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
                // A false condition jumps to done and leaves the value and the output as they
                // were.
                if (condition.invert) asm.emit(34)
                asm.jump(48, done)
            }

            clearErrorFlag()
            // Inputs are loaded through loadMathInput, using the block to find each letter's
            // input.
            FormulaCodegen.emit(ast.expr, asm.floats(), GenMathBlockInputLoader(this, block))
            asm.emit(65, rawResult)

            // An evaluation error takes the error-policy path.
            asm.emit(8)
            // A raised error flag sends control to skip, the error-policy path.
            asm.emit(34)
            asm.jump(48, skip)

            val output = if (math.writes) tags.getValue(math.outputTagId) else null

            if (output != null) {
                // A failed conversion also jumps to skip, before value is changed.
                convertMathOutput(rawResult, output, skip)
            }
            // The block's value keeps the unconverted float result, which later blocks read.
            asm.emit(2, rawResult)
            asm.emit(65, value)
            if (good != null) {
                pushNamedGood(blockDeps)
                asm.emit(65, good)
            }

            asm.jump(49, done)
            asm.mark(skip)

            // The probe marks the error path.
            val probe = probeIds++
            asm.probeNext(probe, TvmProbe.Kind.EXECUTED)

            if (good != null) {
                asm.emit(6, 0, 0)
                asm.emit(65, good)
            }

            // HOLD keeps the value and the output from before; FALLBACK sets both to the fallback.
            when (math.onError) {
                MathPolicy.HOLD -> {
                    if (good == null) asm.emit(0)
                }
                MathPolicy.FALLBACK -> {
                    asm.emit(5, 0, math.fallback.toFloat().toRawBits())
                    asm.emit(65, value)
                    // The fallback is also written to the output tag.
                    if (output != null) {
                        // The !! relies on validateConstant having refused a fallback that does
                        // not fit the output tag.
                        val fallback = rawConstant(output, math.fallback)!!
                        pushConstant(asm, fallback.value)
                        store(output.id)
                    }
                }
                else -> {}
            }

            asm.mark(done)

            // A math block's value variable serves as its result variable and as its value.
            compiled[block.id] = CompiledBlock(
                rule.pageId, block.id, value,
                readiness, probe,
                emptyList(),
                value,
                kind = BlockKind.MATH,
                storeVar = output?.takeIf { it.internal }?.let { variable(it.id) },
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
                InputSource.BLOCK -> blockDeps.add(input.blockId)
                InputSource.TAG -> tagDeps.add(input.tagId)
                else -> {}
            }
        }

        /**
         * Pushes a math input as a float operand: a math block's value, a bit
         * block result or bit tag as 1/0, otherwise the tag's engineering value.
         */
        internal fun loadMathInput(input: LogicInput) {
            // Example: a logic block's result loads 1.0 or 0.0, a math block loads its value, and
            // a scaled tag loads its engineering value.
            when (input.source) {
                InputSource.BLOCK -> {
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
                        loadEngineering(asm, tag, GenLoadMathInputRef1(this), true)
                    }
                }
                else -> {}
            }
        }

        /** Materialise a truthy slot as the float32 operand 1.0 / 0.0. */
        private fun asOneOrZero(bit: Int) {
            // Example: a true bit loads 1.0 and a false bit 0.0.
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
            val type = output.type!!
            asm.emit(2, rawT)
            // The formula's float result is converted to raw units for the tag before it is
            // stored.
            val ladder = toRaw(output)
            when (type) {
                TvmType.FLOAT32 -> {
                    // A float target can only fail when scaling was emitted.
                    if (ladder) dropOnError(TvmType.FLOAT32, done)
                    store(output.id)
                }
                else -> {
                    // Other types go through a soft conversion to a 32-bit integer; on failure the
                    // value is dropped and control leaves to done.
                    asm.emit(27, softBit = 1)
                    dropOnError(TvmType.INT32, done)
                    // Narrower integer types: a checked store, leaving on an error.
                    if (type == TvmType.INT32) {
                        // An INT32 tag needs no further check; narrower or unsigned types use the
                        // checked store, whose error sends control to done.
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
            // Unwired roles add nothing; block inputs become upstream dependencies.
            for ((index, role) in roles) {
                val input = roleInput(block, index) ?: continue
                when (input.source) {
                    InputSource.BLOCK -> upstream.add(input.blockId)
                    InputSource.TAG -> {
                        inputTags.add(input.tagId)
                        // A VALUE input reads a number, so it never adds a compare operand.
                        if (role != InputRole.VALUE && input.comparesWithTag && tags.getValue(input.tagId).isNumeric) {
                            inputTags.add(input.operandTagId)
                        }
                    }
                    else -> {}
                }
            }
            // Numbers taken from tags, such as a timer's times, are read and gated like inputs.
            for (number in numbers.filter { it.value.fromTag }) {
                inputTags.add(number.value.tagId)
            }
            val actionReads = LinkedHashSet<String>()
            for (action in actions) {
                actionReads.addAll(readsOf(action))
            }
            // Input tags and action tags are gated apart: a bad input skips the state node, while
            // a bad action read only skips what follows it, after dropping the node's result.
            val gatedInputs = gated(inputTags)
            val gatedActions = gated(actionReads)
            val allReads = LinkedHashSet(gatedInputs)
            allReads.addAll(gatedActions)
            readTags.addAll(allReads)
            val slots = LinkedHashMap<String, StepSlots>()
            for (action in actions) {
                if (action.kind == ActionKind.STEP) {
                    slots.getOrPut(action.tagId) { StepSlots(internal(TvmType.FLOAT32), internal()) }
                }
            }
            val end = asm.label()
            val noData = asm.label()
            // Readiness waits for every read, inputs and actions alike.
            val readiness = readiness(ready, allReads, upstream, end)
            if (gatedInputs.isNotEmpty()) {
                qualityGate(gatedInputs, noData)
            }
            // A bad upstream block takes the no-data path, like a bad tag.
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
            val valueFlags = if (value != null) 2 else 0
            var timer: Int? = null
            var counter: Int? = null

            /** Pushes the bool of input [index], false when unwired, and probes it. */
            fun role(index: Int) {
                // An unwired role pushes false.
                val input = roleInput(block, index)
                if (input == null) {
                    asm.emit(6, 0, 0)
                } else {
                    emitInput(input)
                }
                // types tracks each pushed operand's type, so dropAllOnError can drop them in
                // reverse order.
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
                    // Times are pushed as whole milliseconds by pushTime.
                    pushTime(block.timer.time1)
                    types.add(TvmType.INT32)
                    if (type.usesTime2) {
                        pushTime(block.timer.time2)
                        types.add(TvmType.INT32)
                    }
                    if (numericInputs) {
                        dropAllOnError(types, noData)
                    }
                    // Timer and counter ids start at 1 and are saved in CompiledBlock.
                    timer = ++timers
                    // valueFlags is set only when there is a value target, which valueOutput
                    // stores next.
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
                    // A latch takes a state id and adds to latchStates.
                    latchStates++
                    asm.emit(71, ++states)
                }
                BlockKind.HYSTERESIS -> {
                    val hysteresis = block.hysteresis
                    // A BELOW band runs as an ABOVE band on negated values.
                    val below = hysteresis.direction == HysteresisDirection.BELOW
                    // The !! relies on requiredRole, which makes every hysteresis role required.
                    val input = roleInput(block, 0)!!
                    when (input.source) {
                        // Validation allows only a math block here, so its value variable exists.
                        InputSource.BLOCK -> asm.emit(2, valueVar.getValue(input.blockId))
                        InputSource.TAG -> loadEngineering(asm, tags.getValue(input.tagId), GenStatefulBlockRef5(this), true)
                        else -> {}
                    }
                    probes.add(probeIds++.also { asm.probeLast(it) })
                    if (below) {
                        negate()
                    }
                    pushLimit(if (below) hysteresis.low else hysteresis.high, below)
                    pushLimit(if (below) hysteresis.high else hysteresis.low, below)
                    types.addAll(listOf(TvmType.FLOAT32, TvmType.FLOAT32, TvmType.FLOAT32))
                    if (numericInputs) {
                        dropAllOnError(types, noData)
                    }
                    latchStates++
                    asm.emit(73, ++states)
                }
                else -> {}
            }
            // The state node's value is stored before its result, so the value output is written
            // even when a bad action read skips the rest.
            if (value != null) {
                valueOutput(block, value)
            }
            val actionsBad = asm.label()
            // Action reads are gated after the node has run, so its state still advances.
            if (gatedActions.isNotEmpty()) {
                qualityGate(gatedActions, actionsBad)
            }
            asm.emit(65, result)
            if (good != null) {
                asm.emit(6, 0, 1)
                asm.emit(65, good)
            }
            events(rule, block, Branch.THEN, thenList, result, slots)
            events(rule, block, Branch.ELSE, elseList, result, slots)
            // With nothing that can fail, no no-data path is emitted and the probe is null.
            val noDataProbe: Int? =
                if (gatedInputs.isEmpty() && upstream.isEmpty() && !numericInputs && gatedActions.isEmpty()) {
                    null
                } else {
                    val skip = asm.label()
                    asm.jump(49, skip)
                    if (gatedActions.isNotEmpty()) {
                        // A bad action read drops the result still on the stack, then joins the
                        // no-data path.
                        asm.mark(actionsBad)
                        drop(TvmType.BOOL)
                    }
                    asm.mark(noData)
                    val probe = probeIds++
                    asm.probeNext(probe, TvmProbe.Kind.EXECUTED)
                    if (good != null) {
                        asm.emit(6, 0, 0)
                        asm.emit(65, good)
                    }
                    // As in logicBlock, HOLD jumps to end, skipping levels.
                    when (block.noData) {
                        NoDataPolicy.OUTPUT_FALSE -> {
                            asm.emit(6, 0, 0)
                            asm.emit(65, result)
                        }
                        NoDataPolicy.OUTPUT_TRUE -> {
                            asm.emit(6, 0, 1)
                            asm.emit(65, result)
                        }
                        NoDataPolicy.HOLD -> asm.jump(49, end)
                        else -> {}
                    }
                    asm.mark(skip)
                    probe
                }
            // Levels run on both the normal and the no-data path unless the policy is HOLD.
            levels(thenList, elseList, result, slots)
            asm.mark(end)
            val targets = actions.filter { it.kind.writesTag }.map { it.tagId }.distinct()
            deviceOutputs(rule, block, actions, targets)
            // The value output is registered with refresh 0, and its last argument is true.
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
                timerId = timer,
                counterId = counter,
                storeVar = value?.takeIf { it.internal }?.let { variable(it.id) },
            )
        }

        /** Pushes a timer time in milliseconds; a tag value in seconds is clamped to 0..2147483 first. */
        private fun pushTime(value: LogicValue) {
            // Example: 1.5 s is pushed as 1500 ms. A tag value is clamped to 0..2,147,483 s,
            // multiplied by 1000 and converted to an integer.
            if (!value.fromTag) {
                asm.emit(1, 0, halfAwayFromZero(value.constant * 1000.0).toInt())
                return
            }
            loadEngineering(asm, tags.getValue(value.tagId), GenPushTimeRef1(this), true)
            asm.emit(5, 0, 0.0f.toRawBits())
            asm.emit(41, 4)
            asm.emit(5, 0, 2.147483E6f.toRawBits())
            asm.emit(41, 3)
            asm.emit(5, 0, 1000.0f.toRawBits())
            asm.emit(38, type = TvmType.FLOAT32)
            asm.emit(27)
        }

        /** Pushes a counter preset; a tag value is clamped to 0..1e9 first. */
        private fun pushPreset(value: LogicValue) {
            if (!value.fromTag) {
                // toInt drops nothing, since validation requires a whole number from 0 to 1e9.
                asm.emit(1, 0, value.constant.toInt())
                return
            }
            // A tag value is loaded in engineering units, then clamped to 0..1e9 and converted to
            // an integer.
            loadEngineering(asm, tags.getValue(value.tagId), GenPushPresetRef1(this), true)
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
                // A constant limit is negated at compile time; a tag limit is negated by negate at
                // run time.
                val f = value.constant.toFloat()
                asm.emit(5, 0, (if (negated) -f else f).toRawBits())
                return
            }
            loadEngineering(asm, tags.getValue(value.tagId), GenPushLimitRef1(this), true)
            if (negated) {
                negate()
            }
        }

        private fun negate() {
            // Negation is a multiply by -1 at FLOAT32.
            asm.emit(5, 0, (-1.0f).toRawBits())
            asm.emit(38, type = TvmType.FLOAT32)
        }

        /** Stores the state node's value into tag [v], converted to the tag's type and scale. */
        private fun valueOutput(block: LogicBlock, v: LogicTag) {
            val type = v.type!!
            // A counter into an integer tag with no scale or offset is stored with the checked
            // store, with no float conversion.
            if (block.kind == BlockKind.COUNTER && type != TvmType.FLOAT32 && v.scale == 1.0 && v.offset == 0.0) {
                store(v.id, 1)
                asm.emit(8)
                asm.emit(48, 0)
                return
            }
            val skip = asm.label()
            asm.emit(24)
            // A timer's value is divided by 1000, so 2500 ms becomes 2.5 s before it is scaled for
            // the tag.
            if (block.kind == BlockKind.TIMER) {
                asm.emit(5, 0, 1000.0f.toRawBits())
                asm.emit(39, type = TvmType.FLOAT32, flags = 1)
            }
            // The value is then converted to the tag's raw units; its return value says whether
            // scaling was emitted.
            val converts = toRaw(v)
            if (type == TvmType.FLOAT32) {
                if (converts) {
                    dropOnError(TvmType.FLOAT32, skip)
                }
                store(v.id)
            } else {
                // The conversion to a 32-bit integer is emitted with flag 1, and a failure drops
                // the value and skips the store.
                asm.emit(27, flags = 1)
                dropOnError(TvmType.INT32, skip)
                if (type == TvmType.INT32) {
                    store(v.id)
                } else {
                    // Narrower and unsigned types use the checked store.
                    store(v.id, 1)
                    asm.emit(8)
                    asm.emit(48, 0)
                }
            }
            // A failed conversion lands here with nothing stored and the stack as it was before
            // the value output.
            asm.mark(skip)
        }

        fun finish(rules: List<RuleSource>): LogicBuild {
            val code = asm.resolve()
            val program = TvmProgram(bindings, tvmRules, code, asm.probes)

            val stats = mutableListOf<RuleStats>()
            // TvmVerifier measures each rule's stack depth; -1 marks a rule it could not measure,
            // which is reported below.
            val shipped = tvmRules.mapIndexed { index, rule ->
                val depth = TvmVerifier.maxStack(program, rule) ?: -1
                // A rule's cost is the summed cost of the instructions in its range.
                val cost = ranges[index].sumOf { asm.cost[it] }
                stats += RuleStats(rulePages.getValue(rule.ruleId), rule.instructionCount, cost, depth)
                rule.copy(maxStack = depth, cost = cost)
            }

            // The shipped rules carry their measured stack and cost.
            val finished = program.copy(rules = shipped)
            val structural = TvmVerifier.verify(finished)
            val byPage = rules.associateBy { it.pageId }

            // rules.first() exists because compile generates only when some enabled rule has an
            // enabled block.
            if (structural.isNotEmpty() || stats.any { it.maxStack < 0 }) {
                issue(IssueCode.INTERNAL, rules.first(), null, IssuePart.RULE, null,
                    "The compiler produced an invalid program: ${structural.firstOrNull() ?: "unbalanced stack"}")
            }

            // The counts go to checkCapacity.
            val size = Size(
                hiddenSlots = hidden.size,
                fieldVars = fieldVar.size,
                stateSlots = states,
                events = events.size,
                latchStates = latchStates,
                timers = timers,
                counters = counters,
                // Tags that share a point count once.
                internalTags = internalVar.keys.map { tags.getValue(it).point ?: it }.distinct().size,
            )
            // Both profiles are checked, each under its own issue code.
            checkCapacity(runProfile, IssueCode.CAPACITY, finished, stats, size, byPage)
            checkCapacity(targetProfile, IssueCode.TM2802_CAPACITY, finished, stats, size, byPage)

            // program is null when any issue blocks, including an internal or capacity issue
            // raised above.
            return LogicBuild(
                issues = issues.toList(),
                program = if (issues.any { it.blocking }) null else finished,
                fieldTags = fieldVar.entries.associate { (field, index) -> index to field },
                outputs = outputs,
                blocks = compiled,
                rulePages = rulePages,
                stats = stats,
                readTags = readTags,
                events = events,
                internalTags = internalVar.entries.associate { (tag, index) -> index to tag },
                internalWrites = internalWrites.toSet(),
                manualTags = manualTags,
            )
        }

        /** The blocks [block] reads the result or value of. */
        private fun namedBlocks(block: LogicBlock): List<String> = RuleRefs.blocksOf(block).toList()

        /**
         * Pushes [value] as a raw value of [tag]'s type, ready to store into [tag]: a constant
         * converted at compile time, or another tag's value, copied as is when [rawCopy] allows
         * it and otherwise through its engineering value as a 32-bit float.
         */
        private fun emitValue(asm: Asm, value: LogicValue, tag: LogicTag, variable: (String) -> Int) {
            // A constant is converted to raw at compile time.
            if (!value.fromTag) {
                // The checks before generation refuse a constant that does not fit the tag.
                pushConstant(asm, rawConstant(tag, value.constant)!!.value)
                return
            }
            val source = tags.getValue(value.tagId)
            // A raw copy pushes the source's variable with no conversion.
            if (rawCopy(source, tag)) {
                asm.emit(2, variable(source.id))
                return
            }
            // Not soft: a value the tag cannot hold stops the rule page rather than writing 0.
            loadEngineering(asm, source, variable, false)
            toRaw(tag)
            if (tag.type != TvmType.FLOAT32) asm.emit(27)
        }

        /**
         * Pushes [tag]'s engineering value, raw * scale + offset, as a 32-bit float. With [soft]
         * the scaling only raises the error flag when its result is not finite.
         */
        private fun loadEngineering(asm: Asm, tag: LogicTag, variable: (String) -> Int, soft: Boolean) {
            val bit = if (soft) 1 else 0
            asm.emit(2, variable(tag.id))
            // The 16-bit types take an extra widening step before the conversion to float.
            when (tag.type) {
                TvmType.INT16 -> {
                    asm.emit(22)
                    asm.emit(24)
                }
                TvmType.UINT16 -> {
                    asm.emit(23)
                    asm.emit(25)
                }
                TvmType.INT32 -> asm.emit(24)
                TvmType.UINT32 -> asm.emit(25)
                else -> Unit
            }
            // Example: raw 250 with scale 0.1 and offset -5 gives 25 - 5 = 20.
            if (tag.scale != 1.0) {
                asm.emit(5, 0, tag.scale.toFloat().toRawBits())
                asm.emit(38, type = TvmType.FLOAT32, softBit = bit)
            }
            if (tag.offset != 0.0) {
                asm.emit(5, 0, tag.offset.toFloat().toRawBits())
                asm.emit(36, type = TvmType.FLOAT32, softBit = bit)
            }
        }

        /** Pushes [value] with the push opcode of its type; 16-bit values go as their 32-bit kind. */
        private fun pushConstant(asm: Asm, value: TvmValue) {
            // The opcode follows the value's type, so each type is pushed by the push for its
            // kind.
            when (value.type) {
                TvmType.BOOL -> asm.emit(6, 0, value.payload)
                TvmType.INT16, TvmType.INT32 -> asm.emit(1, 0, value.payload)
                TvmType.UINT16, TvmType.UINT32 -> asm.emit(4, 0, value.payload)
                TvmType.FLOAT32 -> asm.emit(5, 0, value.payload)
            }
        }

        /** Compares [tag]'s raw value, widened to its [domain], with a folded constant. */
        private fun emitCompare(asm: Asm, tag: LogicTag, compare: Fold.Compare, variable: (String) -> Int) {
            // The compare runs at the domain type, after the widening opcode if there is one.
            asm.emit(2, variable(tag.id))
            compare.widen?.let { asm.emit(it) }
            pushConstant(asm, compare.operand)
            asm.emit(compareOpcode(compare.op), type = domain(tag.type!!))
        }

        /**
         * Compares two numeric tags in engineering units, since their types and scales may
         * differ.
         */
        private fun emitTagComparison(
            asm: Asm,
            tag: LogicTag,
            other: LogicTag,
            op: CompareOp,
            variable: (String) -> Int,
        ) {
            // Both loads are not soft, unlike the math input loads.
            loadEngineering(asm, tag, variable, false)
            loadEngineering(asm, other, variable, false)
            asm.emit(compareOpcode(op), type = TvmType.FLOAT32)
        }

        /**
         * The opcode joining the running value with the next input. The negated gates combine as
         * their plain form and invert at the end; XOR is a NE of two bits.
         */
        private fun combiner(gate: LogicGate): Int = when (gate) {
            // Example: NAND of inputs a, b and c runs as a AND b AND c, then is inverted once by
            // logicBlock.
            LogicGate.AND, LogicGate.NAND -> 32
            LogicGate.OR, LogicGate.NOR -> 33
            LogicGate.XOR, LogicGate.XNOR -> 17
            // One input only: never combined.
            LogicGate.NOT, LogicGate.BUF -> 32
        }

        /**
         * The float range a raw value of [type] must lie in to be stored once rounded half away
         * from zero: above low (or at it, when [RawBounds.lowIncluded]) and below high. Null for
         * types that need no bound.
         */
        private fun rawBounds(type: TvmType): RawBounds? = when (type) {
            // Example: an INT16 step result of 32767.4 rounds to 32767 and is kept; 32767.5 is
            // refused, since it would round to 32768.
            TvmType.INT16 -> RawBounds(-32768.5f, false, 32767.5f)
            TvmType.UINT16 -> RawBounds(-0.5f, false, 65535.5f)
            // -2^31 - 0.5 is no float, so the bound is -2^31 itself, included.
            TvmType.INT32 -> RawBounds(-2147483648f, true, 2147483648f)
            // A stepped value is stored through INT32, so UINT32 ends at 2^31 too.
            TvmType.UINT32 -> RawBounds(-0.5f, false, 2147483648f)
            TvmType.BOOL, TvmType.FLOAT32 -> null
        }
    }


    /**
     * Generates the program of the [live] rules, once every check has passed. Field tags that
     * an enabled block writes get read-write variables; the verifier refuses a write to any other.
     */
    private fun generate(live: List<RuleSource>): LogicBuild {
        // Targets come from every enabled block of the live rules.
        val written = live.flatMap { rule -> rule.content.blocks.filter { it.enabled }.flatMap { targetsOf(it) } }
        val gen = Gen(written.toSet())
        // Rule ids are positions among the live rules, starting at 0.
        live.forEachIndexed { ruleId, rule -> gen.rule(ruleId, rule) }
        return gen.finish(live)
    }

    /**
     * Reports what the program needs beyond [profile]'s limits under [code]: per rule its
     * instructions, cost and stack, and for the whole program its tables.
     */
    private fun checkCapacity(
        profile: LogicProfile,
        code: IssueCode,
        program: TvmProgram,
        stats: List<RuleStats>,
        size: Size,
        byPage: Map<String, RuleSource>,
    ) {
        // Example: a rule over both its cost and stack limits gets one issue listing both.
        for (stat in stats) {
            val over = listOfNotNull(
                "${stat.instructions} instructions, at most ${profile.maxInstructionsPerRule}"
                    .takeIf { stat.instructions > profile.maxInstructionsPerRule },
                "a cost of ${stat.cost} per scan, at most ${profile.maxCostPerRule}"
                    .takeIf { stat.cost > profile.maxCostPerRule },
                "${stat.maxStack} places on the stack, at most ${profile.maxStack}"
                    .takeIf { stat.maxStack > profile.maxStack },
            )
            if (over.isNotEmpty()) {
                issue(code, byPage.getValue(stat.pageId), null, IssuePart.RULE, null,
                    "This rule page needs ${over.joinToString("; ")} on ${profile.name}")
            }
        }
        // Table limits apply to the whole program: variables, edge and latch states, timers,
        // counters, phone events and internal tags.
        val tables = listOfNotNull(
            "${program.bindings.size} variables, at most ${profile.maxVariables}"
                .takeIf { program.bindings.size > profile.maxVariables },
            "${size.stateSlots} edge and latch states, at most ${profile.maxStates}"
                .takeIf { size.stateSlots > profile.maxStates },
            "${size.timers} timers, at most ${profile.maxTimers}".takeIf { size.timers > profile.maxTimers },
            "${size.counters} counters, at most ${profile.maxCounters}".takeIf { size.counters > profile.maxCounters },
            "${size.events} phone events, at most ${profile.maxEvents}".takeIf { size.events > profile.maxEvents },
            "${size.internalTags} internal tags, at most ${profile.maxInternalTags}"
                .takeIf { size.internalTags > profile.maxInternalTags },
        )
        // Tables belong to the whole program, so the issue goes on the first rule page.
        if (tables.isNotEmpty()) {
            // The table issue goes on the first rule page in byPage.
            issue(code, byPage.values.first(), null, IssuePart.RULE, null,
                "The rules need ${tables.joinToString("; ")} on ${profile.name}")
        }
    }

    /** The tags [action] reads: a copied value, and for a step its target, step and limit. */
    private fun readsOf(action: LogicAction): List<String> = when (action.kind) {
        // WRITE reads the tag of a copied value; STEP reads its target, plus a tag step or limit.
        // Unset and empty ids are dropped.
        ActionKind.WRITE -> listOf(action.value.takeIf { it.fromTag }?.tagId)
        // A step starts from the target's own value.
        ActionKind.STEP -> listOf(
            action.tagId,
            action.step.takeIf { it.fromTag }?.tagId,
            action.limit.takeIf { it.fromTag }?.tagId,
        )
        else -> emptyList()
    }.filterNotNull().filter { it.isNotEmpty() }

    /** Records one use of [tagId]; an unset id adds none. */
    private fun addUse(list: MutableList<Use>, tagId: String, part: IssuePart, index: Int?, how: How) {
        // An empty id adds nothing.
        if (tagId.isNotEmpty()) list += Use(tagId, part, index, how)
    }

    /**
     * Whether [source]'s raw value can be stored into [destination] as it is: one type, one
     * scale and one offset. Any other copy goes through a 32-bit float.
     */
    private fun rawCopy(source: LogicTag, destination: LogicTag): Boolean =
        source.type == destination.type && source.scale == destination.scale && source.offset == destination.offset

    /**
     * value is a float slot holding a step's last accepted raw value, and isSet is the flag that
     * it has been set.
     */
    private class StepSlots(val value: Int, val isSet: Int)

    /** Float bounds of a tag type's raw range. */
    private class RawBounds(val low: Float, val lowIncluded: Boolean, val high: Float)

    /**
     * rounded is true when an integer destination could not take the raw value exactly.
     */
    data class RawConstant(val value: TvmValue, val rounded: Boolean)

    /**
     * The sizes finish gathers for checkCapacity; internalTags counts tags that share a point
     * once.
     */
    private class Size(
        val hiddenSlots: Int,
        val fieldVars: Int,
        val stateSlots: Int,
        val events: Int,
        val latchStates: Int,
        val timers: Int,
        val counters: Int,
        val internalTags: Int,
    )
}
