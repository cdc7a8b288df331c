package com.cynonex.modbusclient.ui

import android.content.Context

import com.cynonex.modbusclient.project.Page

import kotlin.jvm.internal.Ref

internal class RunRulePageEarlier(
    private val callbacks: ManagerSheets.PageCallbacks,
    private val page: Page,
    private val refresh: Ref.ObjectRef<() -> Unit>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Passes true to onMoveRule, where RunRulePageLater passes false; message shown
        // before the refresh.
        ManagerSheets.say(context, callbacks.onMoveRule(page, true))
        refresh.element()
    }
}
