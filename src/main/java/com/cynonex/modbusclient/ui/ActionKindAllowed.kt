/*
 * Decides whether the kind at a list position may be chosen, by looking it up in KINDS and passing
 * it to ActionEditorDialog.allowed.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.logic.LogicAction

internal class ActionKindAllowed(
    private val original: LogicAction,
    private val pageTaken: Boolean,
    private val messageTaken: Boolean,
) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean {
        return ActionEditorDialog.allowed(original, pageTaken, messageTaken, ActionEditorDialog.KINDS[index])
    }
}
