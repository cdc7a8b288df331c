package com.cynonex.modbusclient.ui

/**
 * Returns false on every call, the opposite constant of ManagerSheetsPageCallbacks1.
 */
internal object ManagerSheetsPageCallbacks6 : () -> Boolean {
    override fun invoke() = false
}
