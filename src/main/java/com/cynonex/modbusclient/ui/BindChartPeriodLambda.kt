/*
 * Period-picker callback that stores the picked trend period through the setter, then has the
 * sheet show it.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.TrendPeriod
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding

/** Stores the picked trend period and shows it on the sheet. */
internal class BindChartPeriodLambda(
    private val setPeriod: (TrendPeriod) -> Unit,
    private val binding: SheetWidgetSettingsBinding,
    private val context: Context,
    private val period: () -> TrendPeriod,
) : (TrendPeriod) -> Unit {
    override fun invoke(p: TrendPeriod) {
        // Runs before showPeriod because that reads the value back through the period getter, not
        // from p.
        setPeriod(p)
        WidgetSettingsSheet.showPeriod(binding, context, period)
    }
}
