package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.ChartSeries
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.project.NetworkServer
import kotlin.jvm.internal.Ref

/** Opens the series dialog to edit this trace and writes the result back into the list. */
internal class BindChartEditLambda(
    private val context: Context,
    private val trace: ChartSeries,
    private val index: Int,
    private val servers: List<NetworkServer>,
    private val known: List<TagRef>,
    private val seriesList: MutableList<ChartSeries>,
    private val refreshSeries: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // index is fixed when the row is built. Every add, edit and delete rebuilds all rows, so
        // it stays in step with seriesList.
        ChartSeriesDialog.show(context, trace, index, servers, known, BindChartEditSaveLambda(seriesList, index, refreshSeries))
    }
}
