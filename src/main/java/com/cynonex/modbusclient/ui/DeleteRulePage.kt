/*
 * Opens ManagerSheets' delete confirmation for one rule page, passing a RefreshAfterRulePageDelete
 * that runs whatever refresh function the shared holder contains.
 */
package com.cynonex.modbusclient.ui

import android.content.Context

import com.cynonex.modbusclient.project.Page

import kotlin.jvm.internal.Ref

internal class DeleteRulePage(
    private val page: Page,
    private val refresh: Ref.ObjectRef<() -> Unit>,
    private val context: Context,
    private val callbacks: ManagerSheets.PageCallbacks,
) : () -> Unit {
    override fun invoke() {
        ManagerSheets.confirmDelete(context, callbacks, page, RefreshAfterRulePageDelete(refresh))
    }
}
