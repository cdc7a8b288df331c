/*
 * Stores a new border color in its shared box, then calls refreshColors with the binding and the
 * background, text and border boxes.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.ui.WidgetSettingsSheet.refreshColors
import kotlin.jvm.internal.Ref

internal class SetBorderColorAndRefresh(
    private val borderColor: Ref.IntRef,
    private val binding: SheetWidgetSettingsBinding,
    private val background: Ref.IntRef,
    private val textColor: Ref.IntRef
) : (Int) -> Unit {

    override fun invoke(element: Int) {
        // Must precede refreshColors, which receives the box and not the value.
        borderColor.element = element
        refreshColors(
            binding,
            background,
            textColor,
            borderColor
        )
    }
}
