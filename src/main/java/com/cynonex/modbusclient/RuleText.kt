package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.BlockKind
import com.cynonex.modbusclient.logic.Formula
import com.cynonex.modbusclient.logic.FormulaParse
import com.cynonex.modbusclient.logic.HysteresisDirection
import com.cynonex.modbusclient.logic.InputRole
import com.cynonex.modbusclient.logic.InputSource
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicCompiler
import com.cynonex.modbusclient.logic.LogicInput
import com.cynonex.modbusclient.logic.LogicTag
import com.cynonex.modbusclient.logic.LogicValue
import com.cynonex.modbusclient.logic.TimerType
import com.cynonex.modbusclient.project.Page
import kotlin.math.abs

/** The plain-English wording of rules.
 *
 *  The letters in a rule are not stored - they are worked out from the
 *  formula (see [lettersOf]).
 *
 *  Everything here is a pure function of its arguments: tags, phones and
 *  pages come in as plain lists or an id→tag map. */
object RuleText {

    /** Widest a quoted message may grow before it is cut. */
    const val QUOTE_LENGTH = 40

    /** Drawn when a referenced tag, phone or page is missing, so it points
     *  at the broken row instead of hiding it. */
    const val UNKNOWN = "???"

    /** Stands for a formula when none can be shown. */
    const val MATH_SYMBOL = "f(x)"

    /** One action, as the live view shows it:
     *  `→ STOP = ON`
     *  `▲ TTIME +0.2 up to 2` */
    fun action(
        action: LogicAction,
        tags: Map<String, LogicTag>,
        phones: List<PhoneEntry>,
        pages: List<Page>,
    ): String = when (action.kind) {
        ActionKind.WRITE -> {
            // A value taken from a tag is shown by the tag's name; constants
            // written to a bit are shown as ON/OFF.
            val target = tags[action.tagId]
            // A value read from a tag wins over the target check, so a missing target tag still
            // shows the constant as a plain number.
            val value = if (action.value.fromTag) tagName(action.value.tagId, tags)
                        else if (target != null && target.isBit) bit(action.value.constant)
                        else LogicCompiler.plain(action.value.constant)
            "→ ${tagName(action.tagId, tags)} = $value"
        }
        ActionKind.STEP -> {
            // The step's sign and the limit's wording follow the direction.
            val name = tagName(action.tagId, tags)
            // For example, up with step 0.2 and limit 2 reads "▲ TTIME +0.2 up to 2"; the sign
            // comes from the direction, not from the step.
            if (action.up) "▲ $name +${number(action.step, tags)} up to ${number(action.limit, tags)}"
            else "▼ $name -${number(action.step, tags)} down to ${number(action.limit, tags)}"
        }
        ActionKind.SMS -> {
            // Each phone id that is not found becomes UNKNOWN on its own, and an empty list still
            // shows one UNKNOWN, so the SMS never reads as going to nobody.
            val recipients = action.phoneIds
                .map { id -> phones.firstOrNull { it.id == id }?.displayName() ?: UNKNOWN }
                .ifEmpty { listOf(UNKNOWN) }
            "✉ SMS to ${recipients.joinToString(" and ")}"
        }
        ActionKind.PAGE -> {
            // "@previous" is checked before the lookup, so going back is never drawn as a missing
            // page.
            if (action.pageId == "@previous") "⇒ the previous page"
            else {
                // Rule pages are skipped, so an action pointing at one reads as UNKNOWN just like
                // a deleted page.
                val name = pages.firstOrNull { it.id == action.pageId && !it.isRule }?.name
                 ?: UNKNOWN
                "⇒ page $name"
            }
        }
        // The message is shown by its quote (see [quote]).
        ActionKind.SHOW_MESSAGE -> {
            val text = action.text.trim()
            // A message made only of blanks is drawn as UNKNOWN, not as empty quotes.
            if (text.isEmpty()) "▢ show $UNKNOWN" else "▢ show “${quote(text)}”"
        }
        ActionKind.CLOSE_MESSAGE -> "▢ close message"
    }

    /**
     * Only exactly 1.0 and 0.0 become ON/OFF; any other constant written to a bit is shown as the
     * number, so an odd value stays visible.
     */
    private fun bit(constant: Double): String = when (constant) {
        1.0 -> "ON"; 0.0 -> "OFF"
        else -> LogicCompiler.plain(constant)
    }

    /** A written message cut to its first line and at most [QUOTE_LENGTH]
     *  characters; an ellipsis marks that something was left out. */
    fun quote(text: String): String {
        val shown = text.lineSequence().first().trim()
        // The message counts as cut when its first line is over QUOTE_LENGTH or when anything
        // follows it, e.g. "Pump fault\ncheck oil" gives "Pump fault…" because 10 is less than the
        // 20 trimmed characters.
        val cut = shown.length > QUOTE_LENGTH || shown.length < text.trim().length
        // trimEnd stops the ellipsis from following a space left where the 40-character cut fell.
        return if (cut) shown.take(QUOTE_LENGTH).trimEnd() + "…" else shown
    }

    /** A number, shown without a fraction when it is whole. */
    fun value(value: Float): String =
        if (value == value.toLong().toFloat() && abs(value) < 1e7f) value.toLong().toString()
        else value.toString()

    /** The letters a block must wear to run: the arguments its formula names,
     *  in alphabetical order. While the formula does not parse, the assigned
     *  inputs among the first eight are used instead. */
    fun lettersOf(block: LogicBlock): List<Int> =
        when (val parsed = Formula.parse(block.math.formula)) {
            is FormulaParse.Ok -> parsed.letters.sorted()
            is FormulaParse.Error -> block.inputs.indices
                .filter { it < 8 && block.inputs[it].isSet }
        }

    /** What kind of argument this is - which decides how it is written
     *  ("is set for", "at least", "more than", ...). */
    fun shapeOf(input: LogicInput, tags: Map<String, LogicTag>, blocks: List<LogicBlock>): InputShape =
        when (input.source) {
            InputSource.BLOCK -> {
                // A formula fed from a formula passes its value along; anything
                // else only ever raises a flag.
                val source = blocks.firstOrNull { it.id == input.blockId }
                // A source block that cannot be found is treated as a flag (RESULT).
                if (source != null && source.isMath) InputShape.VALUE else InputShape.RESULT
            }
            InputSource.TAG -> {
                val tag = tags[input.tagId]
                when {
                    tag == null -> InputShape.UNKNOWN // removed - see UNKNOWN
                    // Bit is checked before numeric, so a tag that is both is written as a bit; a
                    // tag that is neither is UNKNOWN.
                    tag.isBit -> InputShape.BIT
                    tag.isNumeric -> InputShape.NUMBER
                    else -> InputShape.UNKNOWN
                }
            }
        }

    /** Whether this argument is measured against a constant: a formula's
     *  value always is, a number only when it is not compared with a tag. */
    fun comparesWithConstant(input: LogicInput, shape: InputShape): Boolean =
        shape == InputShape.VALUE || (shape == InputShape.NUMBER && !input.comparesWithTag)

    fun timerSymbol(type: TimerType): String = when (type) {
        TimerType.TIME_COUNTER -> "ΣT"
        TimerType.ON_DELAY -> "TON"
        TimerType.OFF_DELAY -> "TOF"
        TimerType.ON_OFF_DELAY -> "TONF"
        TimerType.ON_PULSE -> "TP↑"
        TimerType.ON_PULSE_INDEPENDENT -> "TP"
        TimerType.OFF_PULSE -> "TP↓"
        TimerType.ON_PULSE_MIN -> "TPM"
        TimerType.ON_OFF_PULSE -> "TP↕"
        TimerType.PULSE1 -> "PLS1"
        TimerType.PULSE2 -> "PLS2"
    }

    /** What stands for a whole block: the symbol printed on the block.
     *  Null for gates. */
    fun symbolOf(block: LogicBlock): String? = when (block.kind) {
        BlockKind.LOGIC -> null
        BlockKind.MATH -> RuleText.MATH_SYMBOL
        BlockKind.TIMER -> timerSymbol(block.timer.type)
        // Having a DOWN input at all is what makes a counter up-and-down, both here and in
        // kindLine.
        BlockKind.COUNTER -> if (block.input(InputRole.DOWN) != null) "CTUD" else "CTU"
        BlockKind.LATCH -> "SR"
        BlockKind.HYSTERESIS -> "HYS"
    }

    /** The arguments a block really takes - a timer that ignores its reset
     *  takes only its input. */
    fun rolesOf(block: LogicBlock): List<InputRole> =
        if (block.kind != BlockKind.TIMER || block.timer.type.usesReset) block.kind.roles
        else listOf(InputRole.IN)

    /** Whether an argument may stay empty: a timer's reset, a counter's
     *  down and reset; nothing else. */
    fun isOptional(kind: BlockKind, role: InputRole): Boolean = when (kind) {
        // Any role not listed here must be filled before the block counts as complete.
        BlockKind.TIMER -> role == InputRole.RESET
        BlockKind.COUNTER -> role == InputRole.DOWN || role == InputRole.RESET
        else -> false
    }

    /** What kind of block this is, as its heading names it. */
    fun kindLine(block: LogicBlock): String = block.kind.label + when (block.kind) {
        BlockKind.LOGIC, BlockKind.MATH -> ""
        BlockKind.TIMER -> " · " + block.timer.type.label
        BlockKind.COUNTER -> if (block.input(InputRole.DOWN) != null) " · up and down" else " · up"
        BlockKind.LATCH -> " · SET wins"
        BlockKind.HYSTERESIS ->
            " · " + if (block.hysteresis.direction == HysteresisDirection.ABOVE) "ON at ≥ high" else "ON at ≤ low"
    }

    /**
     * Only a constant gets the " s" unit; a tag is named as it is.
     */
    fun seconds(value: LogicValue, tags: Map<String, LogicTag>): String =
        if (value.fromTag) "time from ${tagName(value.tagId, tags)}"
        else LogicCompiler.plain(value.constant) + " s"

    /** The timer's times in words; the second only for types that use it. */
    fun times(block: LogicBlock, tags: Map<String, LogicTag>): String {
        val timer = block.timer
        val time1 = "t1 = ${seconds(timer.time1, tags)}"
        // The t2 text is left out for types that do not use it, even when a value is stored.
        return if (timer.type.usesTime2) time1 + ", t2 = ${seconds(timer.time2, tags)}" else time1
    }

    fun preset(block: LogicBlock, tags: Map<String, LogicTag>): String =
        "ON when count ≥ ${number(block.counter.preset, tags)}"

    /** The two switching levels, in the order the direction switches them. */
    fun limits(block: LogicBlock, tags: Map<String, LogicTag>): String {
        val high = number(block.hysteresis.high, tags)
        val low = number(block.hysteresis.low, tags)
        // For example, with high 80 and low 70, ABOVE reads "ON at ≥ 80, OFF at ≤ 70" and BELOW
        // reads "ON at ≤ 70, OFF at ≥ 80".
        return when (block.hysteresis.direction) {
            HysteresisDirection.ABOVE -> "ON at ≥ $high, OFF at ≤ $low"
            HysteresisDirection.BELOW -> "ON at ≤ $low, OFF at ≥ $high"
        }
    }

    /** How a limit, preset or a step is said: a tag by its name, a constant
     *  as the number itself. */
    private fun number(value: LogicValue, tags: Map<String, LogicTag>): String =
        if (value.fromTag) tagName(value.tagId, tags) else LogicCompiler.plain(value.constant)

    /** What a block passes to its tag. Null when it has no value output or
     *  no tag is chosen for it. */
    fun valueOutput(block: LogicBlock, tags: Map<String, LogicTag>): String? =
        if (block.hasValueOutput && block.valueTagId.isNotEmpty())
            "value → ${tagName(block.valueTagId, tags)}"
        else null

    /** Which tag lets the block be worked outside of the rule - null for a
     *  block that answers to its rule alone. */
    fun manual(block: LogicBlock, tags: Map<String, LogicTag>): String? =
        if (block.manualTagId.isEmpty()) null
        else "manual: ${tagName(block.manualTagId, tags)}"

    /** How long a timer has been running, in seconds with one decimal that
     *  is left out when it is zero. */
    fun elapsed(ms: Long): String {
        // Negative times count as zero, and whole tenths are kept by dropping the rest, e.g. 1234
        // ms gives 12 tenths, which is "1.2 s", and 2050 ms gives "2 s".
        val tenths = ms.coerceAtLeast(0) / 100
        val whole = tenths / 10
        val rest = tenths % 10
        val number = if (rest == 0L) "$whole" else "$whole.$rest"
        return "$number s"
    }

    /** How far a timer stands against the time it is judged by. Null while
     *  nothing runs. */
    fun timerProgress(
        block: LogicBlock,
        elapsedMs: Long,
        towardsTime2: Boolean?,
        tags: Map<String, LogicTag>,
    ): String? {
        // Zero elapsed time also counts as not running, so a timer that has just been reset shows
        // nothing.
        if (elapsedMs <= 0) return null
        val timer = block.timer
        // Only the four two-time types can be judged against t2; every other type always measures
        // against t1.
        val target = when (timer.type) {
            // Types with two times: the running one decides which; unknown
            // shows the elapsed time alone.
            TimerType.ON_OFF_DELAY, TimerType.ON_OFF_PULSE, TimerType.PULSE1, TimerType.PULSE2 ->
                when (towardsTime2) {
                    true -> timer.time2
                    false -> timer.time1
                    null -> null
                }
            else -> timer.time1
        }
        // For example, 1500 ms against a constant t1 of 5 gives "1.5 s of 5 s", while a time from
        // a tag gives the tag's name with no unit.
        val elapsedText = elapsed(elapsedMs)
        return if (target == null) elapsedText
        else elapsedText + " of " +
            (if (target.fromTag) tagName(target.tagId, tags) else LogicCompiler.plain(target.constant) + " s")
    }

    /** What a counter has counted so far, against its preset. */
    fun counterProgress(block: LogicBlock, count: Int, tags: Map<String, LogicTag>): String =
        "Count $count of ${number(block.counter.preset, tags)}"

    /** A tag's name, or [UNKNOWN] for an empty id or one with no tag behind it. */
    private fun tagName(id: String, tags: Map<String, LogicTag>): String =
        if (id.isEmpty()) UNKNOWN else tags[id]?.name ?: UNKNOWN
}
