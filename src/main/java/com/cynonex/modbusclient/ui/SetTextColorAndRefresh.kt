/*
 * Stores a new text color in its shared box, then calls refreshColors with the binding and the
 * background, text and border boxes.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.ui.WidgetSettingsSheet.refreshColors
import kotlin.jvm.internal.Ref

internal class SetTextColorAndRefresh(
    private val textColor: Ref.IntRef,
    private val binding: SheetWidgetSettingsBinding,
    private val background: Ref.IntRef,
    private val borderColor: Ref.IntRef
) : (Int) -> Unit {

    override fun invoke(element: Int) {
        // Must precede refreshColors, which receives the box and not the value.
        textColor.element = element
        refreshColors(
            binding,
            background,
            textColor,
            borderColor
        )
    }
}
