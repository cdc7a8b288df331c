/*
 * Saves an edited rule page through the callbacks, shows the message onSave returns, then runs the
 * refresh function currently in the shared holder.
 */
package com.cynonex.modbusclient.ui

import android.content.Context

import com.cynonex.modbusclient.project.Page

import kotlin.jvm.internal.Ref

internal class SaveRulePageThenRefresh(
    private val callbacks: ManagerSheets.PageCallbacks,
    private val refresh: Ref.ObjectRef<() -> Unit>,
    private val context: Context,
) : (Page) -> Unit {
    override fun invoke(edited: Page) {
        ManagerSheets.say(context, callbacks.onSave(edited))
        refresh.element()
    }
}
