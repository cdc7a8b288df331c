package com.cynonex.modbusclient.project

/** The result of asking for a design lock to be made: either the lock, or why it was refused. */
sealed interface DesignLockResult {
    /**
     * @param recoveryKey The key that can recover [lock].
     */
    class Made(val lock: DesignLock, val recoveryKey: String) : DesignLockResult

    /**
     * Nothing is made in this case. Only the problem with the password is carried.
     */
    data class Refused(val problem: PasswordProblem) : DesignLockResult
}
