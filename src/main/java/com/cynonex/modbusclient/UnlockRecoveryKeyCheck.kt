package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.DesignLock

/** Whether the design lock opens with the recovery key, via
 *  DesignLock.opensWithRecoveryKey. */
class UnlockRecoveryKeyCheck(
    private val key: String,
) : (DesignLock) -> Boolean {
    /**
     * Kept separate from UnlockDesignCheck so either can be passed to unlockIf.
     */
    override fun invoke(lock: DesignLock): Boolean = lock.opensWithRecoveryKey(key)
}
