package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ChartSeries
import kotlin.jvm.internal.Ref

/** Appends a trace added in the dialog and refreshes the rows. */
internal class BindChartAddLambda(
    private val seriesList: MutableList<ChartSeries>,
    private val refreshSeries: Ref.ObjectRef<(() -> Unit)?>,
) : (ChartSeries) -> Unit {
    override fun invoke(added: ChartSeries) {
        // Append, then rebuild the rows so the new trace and the add button state appear.
        // refreshSeries must already be set.
        seriesList += added
        (refreshSeries.element
            ?: throw UninitializedPropertyAccessException("lateinit property refreshSeries has not been initialized")).invoke()
    }
}
