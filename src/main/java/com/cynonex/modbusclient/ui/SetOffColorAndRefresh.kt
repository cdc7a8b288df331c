/*
 * Stores a new off color in its shared box, then calls refreshImages with the binding and the on
 * and off image and color boxes.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.ui.WidgetSettingsSheet.refreshImages
import kotlin.jvm.internal.Ref

internal class SetOffColorAndRefresh(
    private val offColor: Ref.IntRef,
    private val binding: SheetWidgetSettingsBinding,
    private val onImage: Ref.ObjectRef<BitImage>,
    private val onColor: Ref.IntRef,
    private val offImage: Ref.ObjectRef<BitImage>
) : (Int) -> Unit {

    override fun invoke(element: Int) {
        // Updated first, because refreshImages receives the box and not the value.
        offColor.element = element
        refreshImages(binding, onImage, onColor, offImage, offColor)
    }
}
