/*
 * LogicCodec converts a RuleContent (an enabled flag, an execution order and an ordered list of
 * logic blocks) to and from org.json objects. Encoding goes from the rule to each block and then
 * to its inputs, outputs, action lists, math, timer, counter and hysteresis parts, and each
 * encoder has a matching decoder. Decoders fill missing keys with defaults and clamp or sanitise
 * numbers, so partial or malformed JSON still yields a usable rule. legacyOutput decides whether a
 * block's then/else action lists can be written as a single LogicOutput, and both encodeBlock and
 * needsActionLists rely on it. The isBit callback reports whether a tag is a bit (true), not a bit
 * (false) or unknown (null), and the object itself holds no state.
 */
package com.cynonex.modbusclient.logic

import org.json.JSONArray
import org.json.JSONObject

/** Upper bound for decoded `refreshSeconds` values. */
internal const val MAX_REFRESH_SECONDS = 3600

object LogicCodec {

    /**
     * Encodes [rule] as JSON:
     *
     *  - a block whose outputs fit the legacy [LogicOutput] shape (see [legacyOutput])
     *    is written with that output only;
     *  - any other block with action lists (or a stateful block) also carries its
     *    `then` / `else` lists and their `refreshSeconds`.
     */
    fun encodeRule(rule: RuleContent, isBit: (String) -> Boolean? = { null }): JSONObject {
        val root = JSONObject()
        root.put("enabled", rule.enabled)
        root.put("executionOrder", rule.executionOrder)
        val arr = JSONArray()
        // Blocks keep their list order, which decodeRule relies on when it builds fallback ids
        // like "b1" and "b2" from positions.
        rule.blocks.forEach { arr.put(encodeBlock(it, isBit)) }
        root.put("blocks", arr)
        return root
    }

    /**
     * Whether any block's outputs cannot ride the legacy [LogicOutput] write shape and
     * therefore need the action-list shape.
     */
    fun needsActionLists(rule: RuleContent, isBit: (String) -> Boolean? = { null }): Boolean =
        rule.blocks.any { block ->
            when {
                // This check is needed because legacyOutput returns block.output for a math block
                // that has no action lists, so without it a math block would never be flagged.
                block.isMath || block.isStateful -> true
                legacyOutput(block, isBit) == null -> true
                else -> false
            }
        }

    /**
     * Whether any block is stateful or holds a manual target tag.
     */
    fun needsStateOrMode(rule: RuleContent): Boolean =
        rule.blocks.any { it.isStateful || it.manualTagId.isNotEmpty() }

    /**
     * Null input gives a default RuleContent and a missing blocks array gives no blocks. enabled
     * defaults to true, and a negative executionOrder such as -5 is raised to 0.
     */
    fun decodeRule(json: JSONObject?): RuleContent {
        if (json == null) return RuleContent()
        val arr = json.optJSONArray("blocks") ?: JSONArray()
        return RuleContent(
            blocks = (0 until arr.length()).map { decodeBlock(arr.getJSONObject(it), it) },
            enabled = json.optBoolean("enabled", true),
            executionOrder = json.optInt("executionOrder", 0).coerceAtLeast(0),
        )
    }

    /**
     * Returns the legacy [LogicOutput] equivalent to [block]'s outputs, or null when
     * they cannot be expressed in that shape.
     */
    fun legacyOutput(block: LogicBlock, isBit: (String) -> Boolean?): LogicOutput? {
        // Stateful blocks never collapse to a single output, even when their lists are empty.
        if (block.isStateful) return null
        // With no action lists, the block's own output is already in legacy shape and is returned
        // unchanged, including for math blocks.
        val actions = block.actions ?: return block.output
        if (block.isMath) return null
        val hold = actions.refreshSeconds
        // Two empty lists map to an output with no tag that carries only the hold time.
        if (actions.then.isEmpty() && actions.otherwise.isEmpty()) {
            return LogicOutput(refreshSeconds = hold)
        }
        // Each list must hold exactly one action; an empty list or a list of two makes the block
        // non-legacy.
        val thenAction = actions.then.singleOrNull() ?: return null
        val elseAction = actions.otherwise.singleOrNull() ?: return null
        val tagId = thenAction.tagId
        // Both branches must write the same non-empty tag, since a legacy output targets exactly
        // one tag.
        if (tagId.isEmpty() || elseAction.tagId != tagId) return null
        // isPlain compares against an action with only kind, tagId and value set, so any
        // non-default step, limit, phone list, text or other field rules the block out.
        if (!thenAction.isPlain(tagId) || !elseAction.isPlain(tagId)) return null

        val one = LogicValue(constant = 1.0)
        val zero = LogicValue(constant = 0.0)
        // The cases work as follows. A then-write of 1 and an else-write of 0 give a plain output
        // on any tag. A bit tag with 0 then 1 gives an inverted output. A non-bit tag with, for
        // example, 5.0 then 2.0 gives whenTrue 5.0 and whenFalse 2.0. Any other bit pattern gives
        // null.
        val mapped = when {
            thenAction.value == one && elseAction.value == zero -> LogicOutput(tagId = tagId, refreshSeconds = hold)
            else -> when (isBit(tagId)) {
                true -> when {
                    thenAction.value == zero && elseAction.value == one ->
                        LogicOutput(tagId = tagId, invert = true, refreshSeconds = hold)
                    else -> null
                }
                false -> LogicOutput(
                    tagId = tagId,
                    whenTrue = thenAction.value,
                    whenFalse = elseAction.value,
                    refreshSeconds = hold,
                )
                // With the default isBit of { null }, only empty lists and the 1/0 pattern are
                // accepted.
                null -> null
            }
        } ?: return null

        // The mapping is only accepted if converting it back yields the same action lists.
        val roundTrips = block.copy(output = mapped, actions = null)
            .actionLists { isBit(it)?.not() } == actions.then to actions.otherwise
        // actionLists is given the negation of isBit, with null kept as null. When the rebuilt
        // then/else pair differs from the stored one, null is returned and encodeBlock writes the
        // full lists instead.
        return if (roundTrips) mapped else null
    }

    /** A write whose fields other than the tag and value are all defaults. */
    private fun LogicAction.isPlain(tagId: String): Boolean = this == LogicAction(
        kind = ActionKind.WRITE,
        tagId = tagId,
        value = value,
    )

    // ---- encode / decode ---------------------------------------------------------------

    private fun encodeBlock(block: LogicBlock, isBit: (String) -> Boolean?): JSONObject {
        val o = JSONObject()
        o.put("id", block.id)
        o.put("name", block.name)
        o.put("enabled", block.enabled)
        o.put("kind", block.kind.key)
        o.put("gate", block.gate.key)
        o.put("noData", block.noData.key)
        val inputs = JSONArray()
        block.inputs.forEach { inputs.put(encodeInput(it)) }
        o.put("inputs", inputs)
        // Legacy-shaped outputs are written as a single output; otherwise the action
        // lists are written next to the block's own output.
        val legacy = legacyOutput(block, isBit)
        // A stateful block with no lists gets an empty BlockActions, so its then/else keys are
        // still written.
        val outputs: BlockActions? = block.actions ?: BlockActions().takeIf { block.isStateful }
        // In legacy shape only the output key is written, and the collapsed output takes
        // precedence over the block's own output, so the hold time travels inside
        // output.refreshSeconds.
        if (legacy != null || outputs == null) {
            o.put("output", encodeOutput(legacy ?: block.output))
        } else {
            o.put("output", encodeOutput(block.output))
            val then = JSONArray()
            outputs.then.forEach { then.put(encodeAction(it)) }
            o.put("then", then)
            val otherwise = JSONArray()
            outputs.otherwise.forEach { otherwise.put(encodeAction(it)) }
            o.put("else", otherwise)
            // In list shape the hold time is a top-level key, which decodeBlock reads back into
            // BlockActions.
            o.put("refreshSeconds", outputs.refreshSeconds)
        }
        // These sub-specs are written for every block whatever its kind, so they round-trip even
        // when unused.
        o.put("math", encodeMath(block.math))
        o.put("timer", encodeTimer(block.timer))
        o.put("counter", encodeCounter(block.counter))
        o.put("hysteresis", encodeHysteresis(block.hysteresis))
        o.put("valueTag", block.valueTagId)
        o.put("manualTag", block.manualTagId)
        return o
    }

    private fun decodeBlock(o: JSONObject, index: Int): LogicBlock {
        val arr = o.optJSONArray("inputs") ?: JSONArray()
        // A missing or unknown kind key falls back through fromKeyOrDefault.
        val kind = BlockKind.fromKeyOrDefault(o.optString("kind"))
        // Action lists are read when either list is present or the kind is stateful,
        // so a stateful block keeps its (possibly empty) lists.
        val hasActions = o.has("then") || o.has("else") || kind.isStateful
        // A missing or empty id becomes "b" plus the 1-based index, so the third block gets "b3".
        // Ids are not checked for duplicates.
        return LogicBlock(
            id = o.optString("id").ifEmpty { "b${index + 1}" },
            name = o.optString("name"),
            enabled = o.optBoolean("enabled", true),
            gate = LogicGate.fromKeyOrDefault(o.optString("gate")),
            inputs = (0 until arr.length()).map { decodeInput(arr.getJSONObject(it)) },
            output = decodeOutput(o.optJSONObject("output")),
            noData = NoDataPolicy.fromKeyOrDefault(o.optString("noData")),
            kind = kind,
            actions = if (hasActions) {
                // A list that is absent decodes as empty, and refreshSeconds is clamped to
                // 0..MAX_REFRESH_SECONDS.
                BlockActions(
                    then = decodeActions(o.optJSONArray("then")),
                    otherwise = decodeActions(o.optJSONArray("else")),
                    refreshSeconds = o.optInt("refreshSeconds", 0).coerceIn(0, MAX_REFRESH_SECONDS),
                )
            } else {
                // Null actions make legacyOutput return the decoded output unchanged on the next
                // encode.
                null
            },
            math = decodeMath(o.optJSONObject("math")),
            timer = decodeTimer(o.optJSONObject("timer")),
            counter = decodeCounter(o.optJSONObject("counter")),
            hysteresis = decodeHysteresis(o.optJSONObject("hysteresis")),
            valueTagId = o.optString("valueTag"),
            manualTagId = o.optString("manualTag"),
        )
    }

    private fun encodeInput(input: LogicInput): JSONObject {
        val o = JSONObject()
        o.put("source", input.source.key)
        o.put("tagId", input.tagId)
        o.put("blockId", input.blockId)
        o.put("invert", input.invert)
        o.put("op", input.op.key)
        o.put("compareToTag", input.compareToTag)
        o.put("constant", input.constant)
        o.put("operandTagId", input.operandTagId)
        o.put("constantHigh", input.constantHigh)
        return o
    }

    /**
     * Missing booleans default to false, and infinite or NaN constants become 0.0 through finite.
     */
    private fun decodeInput(o: JSONObject) = LogicInput(
        source = InputSource.fromKeyOrDefault(o.optString("source")),
        tagId = o.optString("tagId"),
        blockId = o.optString("blockId"),
        invert = o.optBoolean("invert", false),
        op = CompareOp.fromKeyOrDefault(o.optString("op")),
        compareToTag = o.optBoolean("compareToTag", false),
        constant = o.optDouble("constant", 0.0).finite(0.0),
        operandTagId = o.optString("operandTagId"),
        constantHigh = o.optDouble("constantHigh", 0.0).finite(0.0),
    )

    private fun encodeOutput(output: LogicOutput): JSONObject {
        val o = JSONObject()
        o.put("tagId", output.tagId)
        o.put("invert", output.invert)
        o.put("refreshSeconds", output.refreshSeconds)
        o.put("whenTrue", encodeValue(output.whenTrue))
        o.put("whenFalse", encodeValue(output.whenFalse))
        return o
    }

    /**
     * whenTrue defaults to 1.0 and whenFalse to 0.0, the same pair legacyOutput treats as a plain
     * write.
     */
    private fun decodeOutput(o: JSONObject?): LogicOutput {
        if (o == null) return LogicOutput()
        return LogicOutput(
            tagId = o.optString("tagId"),
            invert = o.optBoolean("invert", false),
            refreshSeconds = o.optInt("refreshSeconds", 0).coerceIn(0, MAX_REFRESH_SECONDS),
            whenTrue = decodeValue(o.optJSONObject("whenTrue"), defaultConstant = 1.0),
            whenFalse = decodeValue(o.optJSONObject("whenFalse"), defaultConstant = 0.0),
        )
    }

    private fun encodeValue(value: LogicValue): JSONObject {
        val o = JSONObject()
        o.put("fromTag", value.fromTag)
        o.put("constant", value.constant)
        o.put("tagId", value.tagId)
        return o
    }

    /**
     * A missing object yields a constant-only value with the caller's default, and a non-finite
     * constant falls back to that default too.
     */
    private fun decodeValue(o: JSONObject?, defaultConstant: Double): LogicValue {
        if (o == null) return LogicValue(constant = defaultConstant)
        return LogicValue(
            fromTag = o.optBoolean("fromTag", false),
            constant = o.optDouble("constant", defaultConstant).finite(defaultConstant),
            tagId = o.optString("tagId"),
        )
    }

    /**
     * Every field is written regardless of kind, so switching an action's kind later keeps its
     * other settings.
     */
    private fun encodeAction(action: LogicAction): JSONObject {
        val o = JSONObject()
        o.put("kind", action.kind.key)
        o.put("tagId", action.tagId)
        o.put("value", encodeValue(action.value))
        o.put("up", action.up)
        o.put("step", encodeValue(action.step))
        o.put("limit", encodeValue(action.limit))
        val phones = JSONArray()
        action.phoneIds.forEach { phones.put(it) }
        o.put("phoneIds", phones)
        o.put("messageId", action.messageId)
        o.put("minGapMinutes", action.minGapMinutes)
        o.put("pageId", action.pageId)
        o.put("text", action.text)
        return o
    }

    private fun decodeActions(arr: JSONArray?): List<LogicAction> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { decodeAction(arr.getJSONObject(it)) }
    }

    /**
     * When keys are missing, value and step default to 1.0, limit to 100.0 and up to true.
     * minGapMinutes defaults to 10 and is clamped to 1..1440, so 0 becomes 1 and 2000 becomes
     * 1440. text is cut to its first 200 characters.
     */
    private fun decodeAction(o: JSONObject): LogicAction {
        val phones = o.optJSONArray("phoneIds") ?: JSONArray()
        return LogicAction(
            kind = ActionKind.fromKeyOrDefault(o.optString("kind")),
            tagId = o.optString("tagId"),
            value = decodeValue(o.optJSONObject("value"), defaultConstant = 1.0),
            up = o.optBoolean("up", true),
            step = decodeValue(o.optJSONObject("step"), defaultConstant = 1.0),
            limit = decodeValue(o.optJSONObject("limit"), defaultConstant = 100.0),
            phoneIds = (0 until phones.length()).map { phones.optString(it) },
            messageId = o.optString("messageId"),
            minGapMinutes = o.optInt("minGapMinutes", 10)
                .coerceIn(1, 1440),
            pageId = o.optString("pageId"),
            text = o.optString("text").take(200),
        )
    }

    /**
     * The run condition is stored with the same encoder as block inputs, so it uses the same keys.
     */
    private fun encodeMath(math: MathSpec): JSONObject {
        val o = JSONObject()
        o.put("formula", math.formula)
        o.put("outputTagId", math.outputTagId)
        o.put("runWhen", math.runWhen.key)
        o.put("condition", encodeInput(math.condition))
        o.put("onError", math.onError.key)
        o.put("fallback", math.fallback)
        o.put("refreshSeconds", math.refreshSeconds)
        return o
    }

    /**
     * A missing condition becomes a default LogicInput, a non-finite fallback becomes 0.0, and
     * refreshSeconds is clamped to 0..MAX_REFRESH_SECONDS.
     */
    private fun decodeMath(o: JSONObject?): MathSpec {
        if (o == null) return MathSpec()
        return MathSpec(
            formula = o.optString("formula"),
            outputTagId = o.optString("outputTagId"),
            runWhen = RunWhen.fromKeyOrDefault(o.optString("runWhen")),
            condition = o.optJSONObject("condition")?.let { decodeInput(it) } ?: LogicInput(),
            onError = MathPolicy.fromKeyOrDefault(o.optString("onError")),
            fallback = o.optDouble("fallback", 0.0).finite(0.0),
            refreshSeconds = o.optInt("refreshSeconds", 0).coerceIn(0, MAX_REFRESH_SECONDS),
        )
    }

    private fun encodeTimer(timer: TimerSpec): JSONObject {
        val o = JSONObject()
        o.put("type", timer.type.key)
        o.put("time1", encodeValue(timer.time1))
        o.put("time2", encodeValue(timer.time2))
        return o
    }

    /**
     * The defaults come from a fresh TimerSpec, so a missing time value keeps the spec's own
     * default constant rather than a codec-chosen one.
     */
    private fun decodeTimer(o: JSONObject?): TimerSpec {
        val defaults = TimerSpec()
        if (o == null) return defaults
        return TimerSpec(
            type = TimerType.fromKeyOrDefault(o.optString("type")),
            time1 = decodeValue(o.optJSONObject("time1"), defaultConstant = defaults.time1.constant),
            time2 = decodeValue(o.optJSONObject("time2"), defaultConstant = defaults.time2.constant),
        )
    }

    private fun encodeCounter(counter: CounterSpec): JSONObject {
        val o = JSONObject()
        o.put("preset", encodeValue(counter.preset))
        return o
    }

    /**
     * As with timers, a missing preset falls back to CounterSpec's own default constant.
     */
    private fun decodeCounter(o: JSONObject?): CounterSpec {
        val defaults = CounterSpec()
        if (o == null) return defaults
        return CounterSpec(preset = decodeValue(o.optJSONObject("preset"), defaultConstant = defaults.preset.constant))
    }

    private fun encodeHysteresis(hysteresis: HysteresisSpec): JSONObject {
        val o = JSONObject()
        o.put("direction", hysteresis.direction.key)
        o.put("high", encodeValue(hysteresis.high))
        o.put("low", encodeValue(hysteresis.low))
        return o
    }

    /**
     * A missing high or low value falls back to HysteresisSpec's defaults, and an unknown
     * direction key falls back through fromKeyOrDefault.
     */
    private fun decodeHysteresis(o: JSONObject?): HysteresisSpec {
        val defaults = HysteresisSpec()
        if (o == null) return defaults
        return HysteresisSpec(
            direction = HysteresisDirection.fromKeyOrDefault(o.optString("direction")),
            high = decodeValue(o.optJSONObject("high"), defaultConstant = defaults.high.constant),
            low = decodeValue(o.optJSONObject("low"), defaultConstant = defaults.low.constant),
        )
    }

    /**
     * Both infinities and NaN are replaced, so decoded numeric fields are always finite; for
     * example, positive infinity becomes the fallback.
     */
    private fun Double.finite(fallback: Double): Double = if (isInfinite() || isNaN()) fallback else this
}
