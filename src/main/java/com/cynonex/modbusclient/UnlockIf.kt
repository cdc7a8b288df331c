package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.DesignLock

/** Whether [opens] accepts the lock. */
fun unlockIf(lock: DesignLock, opens: (DesignLock) -> Boolean): Boolean =
    opens(lock)
