/*
 * Calls the function the refresh cell holds at call time, not at construction.
 */
package com.cynonex.modbusclient.ui

import kotlin.jvm.internal.Ref

internal class RunCurrentRefresh(
    private val refresh: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        refresh.element()
    }
}
