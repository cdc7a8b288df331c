package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.DesignLock
import com.cynonex.modbusclient.project.PasswordProblem
import com.cynonex.modbusclient.project.RecoveryKey

/**
 * Validation for the lock dialog.
 */
object LockForm {

    /**
     * Length rules are checked first, so a mismatch is only reported for a password that passes
     * them.
     */
    fun problem(password: String, again: String): LockFormProblem? = when (
        DesignLock.passwordProblem(password)
    ) {
        PasswordProblem.TOO_SHORT -> LockFormProblem.TOO_SHORT
        PasswordProblem.TOO_LONG -> LockFormProblem.TOO_LONG
        null -> if (password == again) null else LockFormProblem.MISMATCH
    }

    /**
     * Whether what the engineer typed should be checked as a recovery
     * key rather than as a password. Only the length after
     * [RecoveryKey.normalise] is looked at.
     */
    fun looksLikeRecoveryKey(typed: String): Boolean =
        RecoveryKey.normalise(typed).length == 20
}
