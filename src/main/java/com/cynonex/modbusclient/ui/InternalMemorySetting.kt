package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.EmulatorVariable
import com.cynonex.modbusclient.project.NetworkServer

/**
 * The rules of the emulator's internal memory setting: the unit whose registers and coils are
 * the controller's memory (0 = off).
 */
internal object InternalMemorySetting {

    /** The first unit no variable uses, so switching the memory on takes none of them over. */
    fun proposedUnit(variables: List<EmulatorVariable>): Int {
        val used = variables.mapTo(HashSet()) { it.unitId }
        return (1..247).firstOrNull { it !in used } ?: 247
    }

    /**
     * The variables on [unit] that have a motion: the memory never moves, so they block the
     * save. None when the memory is off.
     */
    fun moving(variables: List<EmulatorVariable>, unit: Int): List<EmulatorVariable> =
        if (unit == 0) emptyList() else variables.filter { it.unitId == unit && it.motion.moves }

    /** Whether saving [new] over [old] moves the memory, which a running emulator takes only at the next run. */
    fun changesAtNextRun(old: NetworkServer, new: NetworkServer): Boolean = old.memoryUnit != new.memoryUnit
}
