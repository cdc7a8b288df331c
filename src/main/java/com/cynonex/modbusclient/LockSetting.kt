package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.PasswordProblem

/** Whether a design lock was set, and why not. */
sealed interface LockSetting {

    /**
     * The project is locked.
     *
     * [recoveryKey] is the operator's way back in.
     */
    class Done(val recoveryKey: String) : LockSetting

    /** The password was not accepted, for the reason in [problem]. */
    data class BadPassword(val problem: PasswordProblem) : LockSetting

    /** The lock was refused. */
    data object Refused : LockSetting

    /** Setting a lock needs a licence that allows it. */
    data object Unlicensed : LockSetting

    /** The lock could not be saved — it is not in force. */
    data object NotSaved : LockSetting
}
