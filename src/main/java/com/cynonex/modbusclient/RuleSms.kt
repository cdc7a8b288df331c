package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.CompiledEvent
import com.cynonex.modbusclient.logic.InputSource
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicBlock

/**
 * SMS bookkeeping for automation rules: the settings a rule's SMS action stands
 * for and the occasion a send records into the history. Pure.
 */
object RuleSms {

    /** Stable alarm id for one rule action's SMS, built from the block, branch and action index. */
    fun sourceId(event: CompiledEvent) =
        "rule:${event.blockId}:${event.branch.key}:${event.actionIndex}"

    /** The SMS settings of a rule's SMS action: its first two contacts, message and minimum gap. */
    fun action(action: LogicAction): SmsAction = SmsAction(
        enabled = true,
        firstPhoneId = action.phoneIds.getOrElse(0) { "" },
        secondPhoneId = action.phoneIds.getOrElse(1) { "" },
        messageId = action.messageId,
        minGapMinutes = action.minGapMinutes,
    )

    /**
     * The occasion a rule send records into the history: the rule's source id,
     * block, tag and page names, the text sent, the tag's value and the time.
     */
    fun occasion(
        event: CompiledEvent,
        blockName: String,
        pageName: String,
        tagName: String,
        value: String,
        messageText: String,
        nowMs: Long,
    ) = AlarmEvent(
        sourceId(event),
        blockName,
        tagName,
        pageName,
        messageText,
        value,
        nowMs,
    )

    /** The tag id a block's first named tag input points at, or null. */
    fun firstTag(block: LogicBlock): String? =
        block.inputs.firstOrNull { it.source == InputSource.TAG && it.tagId.isNotEmpty() }?.tagId

    /** The widget's current value from [memory], formatted for its data type. */
    fun storedValue(widget: WidgetConfig, memory: MemoryImage): String {
        // A coil or bit-indexed type becomes a single 0/1 value. Any other type reads its
        // registers.
        val values = when {
            widget.dataType.isCoil -> intArrayOf(if (memory.coil(widget.registerAddress)) 1 else 0)
            // Reads just the addressed bit of the register, not the whole register value.
            widget.dataType.needsBitIndex ->
                intArrayOf(if (memory.bit(widget.registerAddress, widget.bitIndex)) 1 else 0)
            else -> memory.registers(widget.registerAddress, widget.registerCount.coerceAtLeast(1)).toIntArray()
        }
        // The value is formatted with the widget's own data type and format, so it matches what
        // the widget shows.
        return RegisterCodec.format(widget.dataType, RegisterCodec.Format.of(widget), values)
    }
}
