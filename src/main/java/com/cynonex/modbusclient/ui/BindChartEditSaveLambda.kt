/*
 * Saves an edited trace over the list entry at the captured index, then rebuilds the rows.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ChartSeries
import kotlin.jvm.internal.Ref

internal class BindChartEditSaveLambda(
    private val seriesList: MutableList<ChartSeries>,
    private val index: Int,
    private val refreshSeries: Ref.ObjectRef<(() -> Unit)?>,
) : (ChartSeries) -> Unit {
    override fun invoke(updated: ChartSeries) {
        // The refresh holder must already be set, or the call below throws.
        seriesList[index] = updated
        (refreshSeries.element
            ?: throw UninitializedPropertyAccessException("lateinit property refreshSeries has not been initialized")).invoke()
    }
}
