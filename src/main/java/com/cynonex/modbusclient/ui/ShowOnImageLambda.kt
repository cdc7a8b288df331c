/*
 * On-image picker callback that stores the picked image as the on-state draft and redraws both
 * state previews.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import kotlin.jvm.internal.Ref

internal class ShowOnImageLambda(
    private val onImage: Ref.ObjectRef<BitImage>,
    private val binding: SheetWidgetSettingsBinding,
    private val onColor: Ref.IntRef,
    private val offImage: Ref.ObjectRef<BitImage>,
    private val offColor: Ref.IntRef,
) : (BitImage) -> Unit {
    override fun invoke(it: BitImage) {
        // Set before the refresh, because refreshImages reads the image from this holder.
        onImage.element = it
        WidgetSettingsSheet.refreshImages(binding, onImage, onColor, offImage, offColor)
    }
}
