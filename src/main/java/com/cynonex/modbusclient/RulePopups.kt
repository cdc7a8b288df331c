package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.CompiledEvent

/**
 * Screen-message popup show/close bookkeeping for automation rules.
 *
 * Rules open a popup with a Show message action (keyed by the rule block id, so
 * it replaces rather than stacks) and close it with a Close message action. A
 * closed or absent key means no popup. Pure — the caller renders windows from
 * the map it gets back.
 */
object RulePopups {

    /**
     * The popup map after [event] has been dispatched against [title]. Show adds
     * or replaces the entry keyed by the rule block; Close removes it; anything
     * else leaves the map unchanged.
     */
    fun after(open: Map<String, RulePopup>, event: CompiledEvent, title: String): Map<String, RulePopup> = when (event.action.kind) {
        // Show message adds (or replaces) a popup keyed by the rule block.
        ActionKind.SHOW_MESSAGE -> open +
            (event.blockId to RulePopup(event.blockId, title, event.action.text.take(200)))
        // Close message removes that rule's popup.
        ActionKind.CLOSE_MESSAGE -> if (event.blockId in open) open - event.blockId else open
        else -> open
    }
}
