package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.DesignLock
import com.cynonex.modbusclient.project.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The undo/redo rules the designer's undo and redo rows rest on. */
class EditHistoryTest {

    private fun design(name: String, lock: DesignLock? = null) =
        Project(id = "p1", name = name, createdAt = 0, updatedAt = 0, servers = emptyList(), pages = emptyList(), designLock = lock)

    private val lock = DesignLock(iterations = 1, salt = "s", verifier = "v", recoverySalt = "r", recoveryVerifier = "rv")

    @Test
    fun stepsBackAndForthAndANewEditDropsTheRedoSteps() {
        val history = EditHistory(depth = 2)
        history.remember(design("a"))
        history.remember(design("b"))
        history.remember(design("c"))
        // Only the newest two steps are kept.
        assertEquals(2, history.undoDepth)
        assertEquals("c", history.undo(design("d"), sessionUnlocked = false)?.name)
        assertEquals("b", history.undo(design("c"), sessionUnlocked = false)?.name)
        assertNull(history.undo(design("b"), sessionUnlocked = false))
        assertEquals("c", history.redo(design("b"), sessionUnlocked = false)?.name)
        history.remember(design("c"))
        assertEquals(0, history.redoDepth)
    }

    @Test
    fun aLockedDesignRefusesStepsAndAStepKeepsTheCurrentLock() {
        val history = EditHistory()
        history.remember(design("before"))
        // Locked and not unlocked this session: refused, and the step is still there.
        assertNull(history.undo(design("now", lock), sessionUnlocked = false))
        assertEquals(1, history.undoDepth)
        // Unlocked, the restored design carries the lock the design has now.
        val restored = history.undo(design("now", lock), sessionUnlocked = true)
        assertEquals("before", restored?.name)
        assertEquals(lock, restored?.designLock)
    }
}
