package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import android.widget.AdapterView
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding

/** Forwards item clicks to [WidgetSettingsSheet] together with the captured sheet state. */
class SheetItemClickListener(
    private val isModbus: Boolean,
    private val isShape: Boolean,
    private val binding: SheetWidgetSettingsBinding,
    private val isList: Boolean,
    private val context: Context,
    private val config: WidgetConfig,
    private val isEntry: Boolean,
) : AdapterView.OnItemClickListener {
    /**
     * The values fixed at construction go to the sheet's refresh unchanged on every click; it
     * re-reads the chosen texts itself, so the clicked position and id are not needed.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        WidgetSettingsSheet.refresh(isModbus, isShape, binding, isList, context, config, isEntry)
    }
}
