package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.DesignLock

/** Whether the design lock opens with the given password, via DesignLock.opensWith. */
class UnlockDesignCheck(
    private val password: String,
) : (DesignLock) -> Boolean {
    /**
     * Only the password path; the recovery key goes through UnlockRecoveryKeyCheck.
     */
    override fun invoke(lock: DesignLock): Boolean = lock.opensWith(password)
}
