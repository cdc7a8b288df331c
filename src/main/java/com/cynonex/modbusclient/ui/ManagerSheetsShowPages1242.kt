package com.cynonex.modbusclient.ui

import android.content.Context

import com.cynonex.modbusclient.project.Page

import kotlin.jvm.internal.Ref

internal class ManagerSheetsShowPages1242(
    private val callbacks: ManagerSheets.PageCallbacks,
    private val page: Page,
    private val refresh: Ref.ObjectRef<() -> Unit>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Passes true to onMoveRule, where ManagerSheetsShowPages1243 passes false; message shown
        // before the refresh.
        ManagerSheets.say(context, callbacks.onMoveRule(page, true))
        refresh.element()
    }
}
