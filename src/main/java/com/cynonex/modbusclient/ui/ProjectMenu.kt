package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.Licence
import com.cynonex.modbusclient.project.DesignLock

/**
 * The project menu as the state of the project decides it.
 *
 * With the design locked and this session not unlocked, only what the lock allows is offered;
 * otherwise the whole design menu is shown.
 */
object ProjectMenu {

    /** What the menu needs to know of the app's state, to lay out the entries around it. */
    data class State(
        /** The design lock on this file, `null` when the design is open. */
        val lock: DesignLock?,
        /** This session has unlocked the design. */
        val sessionUnlocked: Boolean,
        val licence: Licence,
        /** The project has changes since its last save. */
        val dirty: Boolean,
        /** The design may be saved. */
        val mayBeSaved: Boolean,
        /** Something is running; the bit preview and the change history are hidden meanwhile. */
        val running: Boolean,
        val canUndo: Boolean,
        val canRedo: Boolean,
    )

    /**
     * The entries as groups of related ones, for the menu to set apart. Groups left empty by
     * the state of the app are dropped.
     */
    fun groups(state: State): List<List<MenuEntry>> {
        val lock = state.lock
        val groups = when {
            lock != null && !state.sessionUnlocked -> locked(state, lock)
            // Open, or unlocked in this session: the whole design menu stands.
            else -> designing(state, lock)
        }
        return groups.filter { it.isNotEmpty() }
    }

    private fun designing(state: State, lock: DesignLock?): List<List<MenuEntry>> = listOf(
        // Saving and exporting the file.
        listOfNotNull(MenuEntry.SAVE, MenuEntry.SAVE_AS,
            MenuEntry.EXPORT.takeIf { state.licence.exports }),
        // What the design is made of, and its lock.
        listOfNotNull(MenuEntry.GLOBAL_SETTING, MenuEntry.SERVERS, lockRow(state.licence, lock)),
        listOf(MenuEntry.WIDGETS, MenuEntry.TRAFFIC),
        listOf(MenuEntry.PHONE_BOOK, MenuEntry.MESSAGES),
        listOfNotNull(MenuEntry.BIT_PREVIEW.takeIf { !state.running },
            MenuEntry.UNDO.takeIf { !state.running && state.canUndo },
            MenuEntry.REDO.takeIf { !state.running && state.canRedo }),
        listOf(MenuEntry.EXIT))

    /** The design lock entry, if any, for the licence and the lock in place. */
    private fun lockRow(licence: Licence, lock: DesignLock?): MenuEntry? =
        when {
            // The licence manages locks: make one, or manage the one in place.
            licence.managesDesignLock ->
                if (lock == null) MenuEntry.LOCK_DESIGN else MenuEntry.DESIGN_LOCK
            // Otherwise an unlocked design may only be locked again.
            lock != null -> MenuEntry.LOCK_NOW
            else -> null
        }

    /** The menu of a locked design: only what the lock allows stays to be done in it. */
    private fun locked(state: State, lock: DesignLock) = listOf(
        listOfNotNull(
            MenuEntry.SAVE.takeIf { state.dirty && state.mayBeSaved },
            MenuEntry.EXPORT.takeIf { state.licence.exports }),
        listOfNotNull(MenuEntry.UNLOCK_DESIGN,
            MenuEntry.SERVER_ADDRESS.takeIf { lock.allowsServerAddress },
            MenuEntry.SITE_PHONES.takeIf { lock.allowsPhoneBook }),
        listOf(MenuEntry.WIDGETS, MenuEntry.TRAFFIC),
        listOf(MenuEntry.EXIT))
}
