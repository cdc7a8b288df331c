package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import com.cynonex.modbusclient.BitImage
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import kotlin.jvm.internal.Ref

/** Forwards clicks to [WidgetSettingsSheet] together with the captured sheet state. */
class SheetClickListener(
    private val context: Context,
    private val firstRef: Ref.ObjectRef<BitImage>,
    private val firstIntRef: Ref.IntRef,
    private val binding: SheetWidgetSettingsBinding,
    private val secondRef: Ref.ObjectRef<BitImage>,
    private val secondIntRef: Ref.IntRef,
) : View.OnClickListener {
    /**
     * The Ref boxes are shared, so any value the handler writes into them is seen by every other
     * holder of the same Ref.
     */
    override fun onClick(view: View?) {
        WidgetSettingsSheet.handleClick5(context, firstRef, firstIntRef, binding, secondRef, secondIntRef, view)
    }
}
