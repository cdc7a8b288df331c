package com.cynonex.modbusclient.ui

import android.content.Context

import com.cynonex.modbusclient.project.Page

import kotlin.jvm.internal.Ref

internal class RunRulePageLater(
    private val callbacks: ManagerSheets.PageCallbacks,
    private val page: Page,
    private val refresh: Ref.ObjectRef<() -> Unit>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Passes false to onMoveRule, where RunRulePageEarlier passes true; refresh runs
        // after the message.
        ManagerSheets.say(context, callbacks.onMoveRule(page, false))
        refresh.element()
    }
}
