package com.cynonex.modbusclient.logic

/**
 * One logic block.
 *
 * What it does depends on [kind]:
 * - [BlockKind.LOGIC] combines its [inputs] into an output condition via [gate].
 * - [BlockKind.MATH] computes a value via [math] and has no actions.
 * - [BlockKind.TIMER] and [BlockKind.COUNTER] publish their value under [valueTagId] when it is set.
 */
data class LogicBlock(
    val id: String,
    val name: String = "",
    val enabled: Boolean = true,
    /** Combines the inputs for [BlockKind.LOGIC]. */
    val gate: LogicGate = LogicGate.AND,
    /** The bound inputs, aligned with [BlockKind.roles]. */
    val inputs: List<LogicInput> = emptyList(),
    val output: LogicOutput = LogicOutput(),
    /** What the block does when its inputs have no data. */
    val noData: NoDataPolicy = NoDataPolicy.OUTPUT_FALSE,
    val kind: BlockKind = BlockKind.LOGIC,
    /**
     * The THEN / ELSE actions. When null, [actionLists] derives them from the legacy [output].
     * Ignored on [BlockKind.MATH].
     */
    val actions: BlockActions? = null,
    /** Settings for [BlockKind.MATH]. */
    val math: MathSpec = MathSpec(),
    /** Settings for [BlockKind.TIMER]. */
    val timer: TimerSpec = TimerSpec(),
    /** Settings for [BlockKind.COUNTER]. */
    val counter: CounterSpec = CounterSpec(),
    /** Settings for [BlockKind.HYSTERESIS]. */
    val hysteresis: HysteresisSpec = HysteresisSpec(),
    /** The tag a timer or counter publishes its value under; empty means none. */
    val valueTagId: String = "",
    val manualTagId: String = "",
) {
    val isMath: Boolean get() = kind == BlockKind.MATH

    /** A block whose value is kept across evaluations. */
    val isStateful: Boolean get() = kind.isStateful

    /** True when this block publishes the value it computes. */
    val hasValueOutput: Boolean get() = kind == BlockKind.TIMER || kind == BlockKind.COUNTER

    /** The tag the block's value is published under, or null when it has none. */
    val valueTarget: String?
        get() = valueTagId.takeIf { hasValueOutput && it.isNotEmpty() }

    /**
     * The input bound to a role, or null when the kind has no such role or the input is
     * missing or unconfigured.
     */
    fun input(role: InputRole): LogicInput? =
        kind.roles.indexOf(role).takeIf { it >= 0 }?.let { inputs.getOrNull(it)?.takeIf(LogicInput::isSet) }

    /**
     * A blank or whitespace-only name falls back to a label from the kind.
     */
    val displayName: String
        get() = name.ifBlank {
            when (kind) {
                BlockKind.LOGIC -> gate.label
                BlockKind.MATH -> MATH_LABEL
                BlockKind.TIMER -> timer.type.label
                else -> kind.label
            }
        }

    /**
     * Passing { null } treats every tag as unknown, so an inverted 1/0 output is swapped even
     * where actionLists(tags) would not swap it for a numeric tag.
     */
    val thenActions: List<LogicAction>
        get() = actionLists { null }.first

    val elseActions: List<LogicAction>
        get() = actionLists { null }.second

    /**
     * The THEN and ELSE actions. [isNumeric] tells whether a tag is numeric, or null when unknown;
     * MATH has no condition, so its lists are empty.
     */
    fun actionLists(isNumeric: (String) -> Boolean?): Pair<List<LogicAction>, List<LogicAction>> {
        // Checked before the owned table, so a MATH block stays action-free even if actions is
        // set.
        if (isMath) return emptyList<LogicAction>() to emptyList()
        // The owned table always wins; without one a LOGIC block's action is read from the legacy
        // output below, while a stateful block has none.
        actions?.let { return it.then to it.otherwise }
        if (isStateful) return emptyList<LogicAction>() to emptyList()
        if (!output.writes) return emptyList<LogicAction>() to emptyList()

        val numeric = isNumeric(output.tagId)
        // True only for the default 1.0 / 0.0 pair; any other pair is written as configured, even
        // when inverted.
        val stateOnly = output.whenTrue == LogicValue(constant = 1.0) && output.whenFalse == LogicValue(constant = 0.0)

        return when {
            // A numeric tag gets its values written as configured, so invert has no effect there;
            // only a tag that is non-numeric or unknown (null) reaches the swap below.
            numeric == true -> write(output.whenTrue) to write(output.whenFalse)
            // An inverted plain on/off output swaps the two states.
            output.invert && stateOnly -> write(LogicValue(constant = 0.0)) to write(LogicValue(constant = 1.0))
            else -> write(output.whenTrue) to write(output.whenFalse)
        }
    }

    /**
     * A tag missing from the map counts as unknown, not as non-numeric.
     */
    fun actionLists(tags: Map<String, LogicTag>): Pair<List<LogicAction>, List<LogicAction>> =
        actionLists { tags[it]?.isNumeric }

    /** The evaluated refresh interval — the owned actions' own timer, or the legacy output's. */
    val refreshSeconds: Int
        get() = when {
            // MATH uses its own interval and ignores any actions table.
            isMath -> math.refreshSeconds
            // A stateful block has no legacy output to fall back on.
            isStateful -> actions?.refreshSeconds ?: 0
            else -> actions?.refreshSeconds ?: output.refreshSeconds
        }

    /** This block with its actions moved out of the legacy output, or unchanged if it needs none. */
    fun withActionLists(isNumeric: (String) -> Boolean?): LogicBlock {
        // Math has no actions, and a block that already owns a table is left alone.
        if (actions != null || isMath) return this
        // A stateful block gets an empty table: no actions and a refresh of 0, matching what it
        // reported before.
        if (isStateful) return copy(output = LogicOutput(), actions = BlockActions())
        val (then, otherwise) = actionLists(isNumeric)
        // The legacy refresh interval moves into the table, so refreshSeconds reads the same after
        // migration.
        return copy(output = LogicOutput(), actions = BlockActions(then, otherwise, output.refreshSeconds))
    }

    fun withActionLists(tags: Map<String, LogicTag>): LogicBlock =
        withActionLists { tags[it]?.isNumeric }

    /**
     * Always exactly one WRITE, aimed at the legacy output's tag.
     */
    private fun write(value: LogicValue) = listOf(LogicAction(ActionKind.WRITE, output.tagId, value))

    companion object {
        const val MAX_NAME_LENGTH = 32
        const val MATH_LABEL = "Math"
    }
}
