package com.cynonex.modbusclient

/** Whether a stored lock was taken off, and why not. */
enum class LockRemoval {
    REMOVED,
    /**
     * Every value other than REMOVED leaves the stored lock in place.
     */
    REFUSED,
    UNLICENSED,
    NOT_SAVED,
}
