package com.cynonex.modbusclient.ui

/** Pages dialog: whether the design is currently locked, re-read on every call. */
internal class PagesDesignLockedAction(private val fragment: DesignerFragment) : () -> Boolean {
    /**
     * Locked is the inverse of designAllowed.
     */
    override fun invoke(): Boolean = !fragment.viewModel.designAllowed
}
