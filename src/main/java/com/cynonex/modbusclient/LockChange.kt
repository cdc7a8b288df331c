package com.cynonex.modbusclient

/** Whether a design may be modified, and why not. */
enum class LockChange {
    /**
     * Only ALLOWED permits the change; the other two values name the reason it is not allowed.
     */
    ALLOWED,
    UNLICENSED,
    DESIGN_LOCKED,
}
