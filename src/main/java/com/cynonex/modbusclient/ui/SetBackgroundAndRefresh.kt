/*
 * Stores a new background color in its shared box, then calls refreshColors with the binding and
 * all three color boxes.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.ui.WidgetSettingsSheet.refreshColors
import kotlin.jvm.internal.Ref

internal class SetBackgroundAndRefresh(
    private val background: Ref.IntRef,
    private val binding: SheetWidgetSettingsBinding,
    private val textColor: Ref.IntRef,
    private val borderColor: Ref.IntRef
) : (Int) -> Unit {

    override fun invoke(element: Int) {
        // Set first, since refreshColors receives the boxes rather than the argument.
        background.element = element
        refreshColors(
            binding,
            background,
            textColor,
            borderColor
        )
    }
}
