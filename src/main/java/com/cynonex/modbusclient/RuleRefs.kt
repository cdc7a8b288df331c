package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.BlockKind
import com.cynonex.modbusclient.logic.InputRole
import com.cynonex.modbusclient.logic.InputSource
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicBuild
import com.cynonex.modbusclient.logic.LogicContext
import com.cynonex.modbusclient.logic.LogicOutput
import com.cynonex.modbusclient.logic.LogicTag
import com.cynonex.modbusclient.logic.LogicTargets
import com.cynonex.modbusclient.logic.LogicValue
import com.cynonex.modbusclient.logic.RunWhen
import com.cynonex.modbusclient.project.Project

/**
 * Reference bookkeeping for automation rules: which tags a block touches and what
 * it does to a project when deleted. Pure — every function takes and returns data.
 */
object RuleRefs {

    /** Tag ids a block references — value inputs, compare operands, actions, write targets. */
    fun tagsOf(block: LogicBlock): Set<String> = buildSet {
        // Only TAG-sourced inputs count here. The operand tag counts only when the input at this
        // index is a compare and is set to compare against a tag.
        block.inputs.forEachIndexed { index, input ->
            if (input.source == InputSource.TAG) {
                add(input.tagId)
                // A tag compare operand is a tag reference too.
                if (block.compares(index) && input.comparesWithTag) add(input.operandTagId)
            }
        }
        // Math blocks contribute their output tag and while condition instead of action tags;
        // other blocks contribute their action tags.
        if (block.isMath) {
            // A math block's output tag is always written; a while condition reading a tag is a reference too.
            add(block.math.outputTagId)
            if (block.math.runWhen == RunWhen.WHILE && block.math.condition.source == InputSource.TAG) add(block.math.condition.tagId)
        } else {
            (block.thenActions + block.elseActions).forEach { addAll(tagsOf(it)) }
            // Without a custom action list, the output's base write still targets its write tag.
            if (block.actions == null && block.output.writes && !block.isStateful) {
                // This base write applies only with no custom action list and a non-stateful
                // writing output. Constant when-values give "", which is removed at the end.
                add(block.output.tagId)
                add(block.output.whenTrue.copied)
                add(block.output.whenFalse.copied)
            }
        }
        // tag operands a block reads itself, not through its output
        when (block.kind) {
            // Timer, counter and hysteresis settings count only when they are taken from a tag;
            // constants map to "".
            BlockKind.TIMER -> { add(block.timer.time1.copied); add(block.timer.time2.copied) }
            BlockKind.COUNTER -> add(block.counter.preset.copied)
            BlockKind.HYSTERESIS -> { add(block.hysteresis.high.copied); add(block.hysteresis.low.copied) }
            else -> Unit
        }
        block.valueTarget?.let { add(it) }
        add(block.manualTagId)
        // Unset ids and constant values all end up as "", so removing it leaves only real tag ids.
        remove("")
    }

    /**
     * Whether input [index] of a tag source is compared against its operand rather
     * than used as a value — true for all blocks but math, and for hysteresis all
     * inputs but its VALUE input.
     */
    private fun LogicBlock.compares(index: Int): Boolean = when (kind) {
        // getOrNull gives null past the end of roles, so extra hysteresis inputs count as
        // compares.
        BlockKind.HYSTERESIS -> kind.roles.getOrNull(index) != InputRole.VALUE
        // a math block works in values, not boolean compares
        BlockKind.MATH -> false
        else -> true
    }

    /**
     * Whether input [index] is actually read by the block's output logic. False
     * for a stateful block's input without a role, and for a timer's reset input
     * when its timer type doesn't use a reset.
     */
    private fun LogicBlock.reads(index: Int): Boolean {
        // Every input of a non-stateful block is read. A stateful block reads only inputs that
        // have a role.
        if (!isStateful) return true
        val role = kind.roles.getOrNull(index) ?: return false
        // Timer's reset input is live only for the types that use it.
        return !(kind == BlockKind.TIMER && role == InputRole.RESET && !timer.type.usesReset)
    }

    /** Tag ids one action reads or writes. */
    fun tagsOf(action: LogicAction): List<String> = when (action.kind) {
        // Entries that are empty or constant are dropped by the filter below.
        ActionKind.WRITE -> listOf(action.tagId, action.value.copied)
        ActionKind.STEP -> listOf(action.tagId, action.step.copied, action.limit.copied)
        else -> emptyList()
    }.filter { it.isNotEmpty() }

    /**
     * A constant value maps to "", so callers can filter it out as "no tag".
     */
    private val LogicValue.copied: String get() = if (fromTag) tagId else ""

    /**
     * Ids of blocks a block reads as inputs: BLOCK-sourced inputs the block
     * reads, plus the block a math while-loop condition keys off.
     */
    fun blocksOf(block: LogicBlock): Set<String> = buildSet {
        // Unlike tagsOf, this skips inputs the block's output logic doesn't read.
        block.inputs.forEachIndexed { index, input ->
            if (input.source == InputSource.BLOCK && block.reads(index)) add(input.blockId)
        }
        // a while-loop condition that keys off another block is a block read too
        val cond = block.math.condition
        // The condition counts only for a math block running WHILE.
        if (block.isMath && block.math.runWhen == RunWhen.WHILE && cond.source == InputSource.BLOCK) add(cond.blockId)
        remove("")
    }

    /**
     * Duplicate a block under [id]: the name gets a " copy" suffix, the output
     * is reset, tag-writing actions are unaimed, and the math output tag, the
     * value output tag and the manual tag are cleared.
     */
    fun duplicate(block: LogicBlock, id: String, tags: Map<String, LogicTag>): LogicBlock {
        // Actions come from withActionLists, so the copy unaims that list. A null list stays null.
        val withActions = block.withActionLists(tags)
        // The name is cut to 32 characters after the suffix, so a long name can lose part of "
        // copy".
        return withActions.copy(
            id = id,
            name = if (block.name.isBlank()) "" else "${block.name} copy".take(32),
            output = LogicOutput(),
            actions = withActions.actions?.let {
                // Both branches are unaimed, so a copy never writes to its source's tags.
                it.copy(then = it.then.duplicateUnaimed(), otherwise = it.otherwise.duplicateUnaimed())
            },
            math = withActions.math.copy(outputTagId = ""),
            // A timer's or counter's value tag would have two writers, which blocks the build.
            valueTagId = "",
            manualTagId = "",
        )
    }

    // A copy starts unaimed: tag-writing actions lose their target tag.
    private fun List<LogicAction>.duplicateUnaimed() = map { a ->
        if (a.kind.writesTag) a.copy(tagId = "") else a
    }

    /**
     * A copy of the block with every Go to page action that targets [pageId]
     * unaimed, plus how many were reset. The block comes back unchanged when
     * none targeted the page.
     */
    fun withoutPage(block: LogicBlock, pageId: String): Pair<LogicBlock, Int> {
        // A block without a custom action list has no page actions to clear.
        val actions = block.actions ?: return block to 0
        var cleared = 0
        fun List<LogicAction>.clear() = map { a ->
            if (a.kind == ActionKind.PAGE && a.pageId == pageId) {
                // One count covers both branches, because the local function updates the captured
                // counter.
                cleared++
                a.copy(pageId = "")
            } else a
        }
        val cleaned = actions.copy(then = actions.then.clear(), otherwise = actions.otherwise.clear())
        // Returns the same instance when nothing matched, so the count alone tells whether the
        // block changed.
        return (if (cleared == 0) block else block.copy(actions = cleaned)) to cleared
    }

    /** True when any SMS action of the block texts the contact. */
    fun texts(block: LogicBlock, phoneId: String): Boolean =
        smsActions(block).any { phoneId in it.phoneIds }

    /** True when any SMS action of the block sends the message. */
    fun sends(block: LogicBlock, messageId: String): Boolean =
        smsActions(block).any { it.messageId == messageId }

    /**
     * Checks both branches, so an SMS in either the then or the else branch counts.
     */
    private fun smsActions(block: LogicBlock) =
        (block.thenActions + block.elseActions).filter { it.kind == ActionKind.SMS }

    /** The compile context for a project. */
    fun contextOf(project: Project): LogicContext = LogicTargets.contextOf(project)

    /** Compiles a project's rules. */
    fun compile(project: Project): LogicBuild = LogicTargets.compile(project)
}
