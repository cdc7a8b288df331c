/*
 * Rebuilds the chart sheet's series list from seriesList, one inflated row per trace with edit and
 * delete handlers, then enables or disables the add button by count. Handlers that change the list
 * call the shared refresh function afterwards so the rows can be rebuilt from the changed list.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import com.cynonex.modbusclient.ChartSeries
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.databinding.ItemSeriesRowBinding
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.project.NetworkServer
import kotlin.jvm.internal.Ref

/** Rebuilds the series rows; adding is disabled once 8 series exist. */
internal class BindChartSeriesRowsLambda(
    private val binding: SheetWidgetSettingsBinding,
    private val seriesList: MutableList<ChartSeries>,
    private val context: Context,
    private val servers: List<NetworkServer>,
    private val known: List<TagRef>,
    private val refreshSeries: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // Clears the old rows first, so a rebuild does not add rows on top of them.
        binding.listSeries.removeAllViews()
        seriesList.forEachIndexed { index, trace ->
            val row = ItemSeriesRowBinding.inflate(LayoutInflater.from(context), binding.listSeries, true)
            row.swatch.setBackgroundColor(trace.color)
            row.textTitle.text = trace.displayLabel(index)
            row.textSubtitle.text = context.getString(
                R.string.series_summary, trace.unitId, trace.registerAddress, trace.dataType.label
            )
            // The index is fixed when the row is built, so edit and delete target the position the
            // trace held at that time.
            val edit = BindChartEditLambda(context, trace, index, servers, known, seriesList, refreshSeries)
            // Tapping the row or the edit icon both open the dialog.
            row.root.setOnClickListener { edit() }
            row.buttonEdit.setOnClickListener { edit() }
            row.buttonDelete.setOnClickListener {
                // Removing shifts later entries down; for example, deleting 0 of three moves the
                // others to 0 and 1, so the rows are rebuilt before those indices are used again.
                seriesList.removeAt(index)
                (refreshSeries.element
                    ?: throw UninitializedPropertyAccessException("lateinit property refreshSeries has not been initialized")).invoke()
            }
        }
        // With MAX_PER_WIDGET or more entries, the add button is disabled and its text shows the
        // limit.
        val full = seriesList.size >= ChartSeries.MAX_PER_WIDGET
        binding.buttonAddSeries.isEnabled = !full
        binding.buttonAddSeries.text =
            if (full) context.getString(R.string.hint_series_full, ChartSeries.MAX_PER_WIDGET)
            else context.getString(R.string.action_add_series)
    }
}
