/*
 * After each edit to the gap text, clears the error on layoutGap and then reruns the shared
 * refresh function.
 */
package com.cynonex.modbusclient.ui

import android.text.Editable
import android.text.TextWatcher
import com.cynonex.modbusclient.databinding.DialogLogicActionBinding
import kotlin.jvm.internal.Ref

internal class GapEditedRefresh(
    private val binding: DialogLogicActionBinding,
    private val refresh: Ref.ObjectRef<() -> Unit>,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // This is cleared first, so any error that refresh itself sets on layoutGap is not wiped
        // out by this line.
        binding.layoutGap.error = null
        refresh.element()
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}
