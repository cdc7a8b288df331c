/*
 * Opens the page dialog for an existing rule page, reading the page list only when clicked so it
 * is current, and saves edits through SaveRulePageThenRefresh.
 */
package com.cynonex.modbusclient.ui

import android.content.Context

import com.cynonex.modbusclient.project.Page

import kotlin.jvm.internal.Ref

internal class EditRulePage(
    private val context: Context,
    private val page: Page,
    private val pages: () -> List<Page>,
    private val callbacks: ManagerSheets.PageCallbacks,
    private val refresh: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        ManagerSheets.showPageDialog(context, page, pages(), SaveRulePageThenRefresh(callbacks, refresh, context))
    }
}
