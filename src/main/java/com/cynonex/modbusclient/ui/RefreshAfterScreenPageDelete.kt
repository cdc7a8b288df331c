/*
 * Runs the refresh function the holder contains when invoked, not at construction.
 */
package com.cynonex.modbusclient.ui

import kotlin.jvm.internal.Ref

internal class RefreshAfterScreenPageDelete(
    private val refresh: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        refresh.element()
    }
}
