package com.cynonex.modbusclient

/** Whether a notification is sent. Off by default. */
data class NotifyAction(val enabled: Boolean = false) {
    /**
     * Returns only these two fixed labels, never anything else.
     */
    fun summary(): String = if (enabled) "On" else "Off"
}
