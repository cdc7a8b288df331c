/*
 * Reruns the shared refresh function after every text change and ignores the before and during
 * callbacks.
 */
package com.cynonex.modbusclient.ui

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class FieldEditedRefresh(
    private val refresh: Ref.ObjectRef<() -> Unit>,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // The cell is read on each edit, so a function assigned to it later still runs.
        refresh.element()
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}
