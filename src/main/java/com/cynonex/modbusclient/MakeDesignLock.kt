package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.DesignLock
import com.cynonex.modbusclient.project.DesignLockResult
import com.cynonex.modbusclient.project.LockAllowance

/** Builds a design lock from the chosen password and allowances, via DesignLock.make. */
fun MainViewModel.makeDesignLock(password: String, allow: Set<LockAllowance>): DesignLockResult =
    DesignLock.make(password, allow)
