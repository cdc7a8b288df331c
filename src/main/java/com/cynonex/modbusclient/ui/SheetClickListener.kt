/*
 * Click listener for the off-image control that hands the click to the sheet's off-image picker,
 * with the draft image and colour holders for both states.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import kotlin.jvm.internal.Ref

/** Forwards clicks to [WidgetSettingsSheet] together with the captured sheet state. */
class SheetClickListener(
    private val context: Context,
    private val draftOffImage: Ref.ObjectRef<BitImage>,
    private val draftOffColor: Ref.IntRef,
    private val binding: SheetWidgetSettingsBinding,
    private val draftOnImage: Ref.ObjectRef<BitImage>,
    private val draftOnColor: Ref.IntRef,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Passes the holders, not their values, so the picker reads the drafts at click time and
        // can update them.
        WidgetSettingsSheet.showOffImagePicker(context, draftOffImage, draftOffColor, binding, draftOnImage, draftOnColor, view)
    }
}
