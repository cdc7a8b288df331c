package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

import kotlin.collections.ArrayDeque

/**
 * The undo/redo history: whole [Project]s as steps.
 *
 * At most [depth] undo steps are kept; the oldest fall off. A new edit clears the redo steps.
 * Undo and redo are refused whenever [DesignGate.designAllowed] refuses an edit.
 */
class EditHistory(private val depth: Int = MAX_DEPTH) {
    private val undoStack = ArrayDeque<Project>()
    private val redoStack = ArrayDeque<Project>()

    val undoDepth: Int get() = undoStack.size
    val redoDepth: Int get() = redoStack.size

    /** Record the project the coming edit changes; this clears the redo steps. */
    fun remember(before: Project) {
        undoStack.addLast(before)
        // With the default of 40, the 41st remember drops the oldest step. A depth of 0 or less
        // keeps no undo steps.
        if (undoStack.size > depth) undoStack.removeFirst()
        redoStack.clear()
    }

    /** One step back from [current]; null when there is nothing to undo or the design may not
     *  change. The restored copy carries [current]'s lock (see [DesignGate.keepingLock]). */
    fun undo(current: Project, sessionUnlocked: Boolean): Project? =
        step(undoStack, redoStack, current, sessionUnlocked)

    /** One step forward, under the same rules as [undo]. */
    fun redo(current: Project, sessionUnlocked: Boolean): Project? =
        step(redoStack, undoStack, current, sessionUnlocked)

    private fun step(
        from: ArrayDeque<Project>,
        to: ArrayDeque<Project>,
        current: Project,
        sessionUnlocked: Boolean,
    ): Project? {
        // The gate is checked before popping, so a refused step leaves both stacks as they were.
        if (!DesignGate.designAllowed(current, sessionUnlocked)) return null
        val target = from.removeLastOrNull() ?: return null
        // current goes onto the opposite stack as it is, so the reverse step returns it.
        to.addLast(current)
        // A step never sets, lifts or swaps the lock, the carried brand or the imported flag.
        return DesignGate.keepingLock(current, target)
    }

    fun clear() {
        undoStack.clear()
        redoStack.clear()
    }

    companion object {
        /** Default number of undo steps kept. */
        const val MAX_DEPTH = 40
    }
}
