package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import kotlin.jvm.internal.Ref

/** Forwards clicks to [WidgetSettingsSheet] together with the captured widget config. */
class SheetConfigClickListener(
    private val context: Context,
    private val ref: Ref.ObjectRef<*>,
    private val firstList: List<*>,
    private val secondList: List<*>,
    private val config: WidgetConfig,
    private val binding: SheetWidgetSettingsBinding,
) : View.OnClickListener {
    /**
     * The same list and config instances are passed on every click, together with the clicked
     * view.
     */
    override fun onClick(view: View?) {
        WidgetSettingsSheet.handleClick8(context, ref, firstList, secondList, config, binding, view)
    }
}
