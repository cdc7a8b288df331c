/*
 * Stores a picked write action in the shared action box, then calls showAction with the sheet
 * binding, the context and that same box.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.WriteAction
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.ui.WidgetSettingsSheet.showAction
import kotlin.jvm.internal.Ref

internal class SetActionAndRefresh(
    private val action: Ref.ObjectRef<WriteAction>,
    private val binding: SheetWidgetSettingsBinding,
    private val context: Context
) : (WriteAction) -> Unit {

    override fun invoke(it: WriteAction) {
        // Must come before the call, because showAction is handed the box rather than the new
        // action.
        action.element = it
        showAction(
            binding,
            context,
            action
        )
    }
}
