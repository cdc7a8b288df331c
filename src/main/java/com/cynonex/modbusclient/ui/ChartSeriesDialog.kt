/*
 * Builds and runs a modal form for adding or editing one chart series. show fills the form from an
 * existing series, or from a fresh default, and keeps two local values that the listeners change:
 * base (the series being edited) and color. The tag picker replaces base and refills every input,
 * and the colour sheet updates only color. On Save, collect checks the fields in order and stops
 * at the first bad one; the dialog closes and onSave runs only when it returns a series.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.ChartSeries
import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.Palette
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.ReadFunction
import com.cynonex.modbusclient.TagName
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.databinding.DialogChartSeriesBinding
import com.cynonex.modbusclient.project.NetworkServer

/** Add / edit a single chart series. */
object ChartSeriesDialog {

    // The 0..4 that WidgetValidator allows a series, so a saved series never fails the widget save.
    private const val MAX_DECIMALS = 4

    /**
     * index is used only to choose the default palette colour for a new series; an existing series
     * keeps its own colour.
     */
    fun show(
        context: Context,
        existing: ChartSeries?,
        index: Int,
        servers: List<NetworkServer>,
        known: List<TagRef>,
        onSave: (ChartSeries) -> Unit
    ) {
        val binding = DialogChartSeriesBinding.inflate(LayoutInflater.from(context))
        // A new id is "s" followed by the last eight digits of nanoTime, so 123456789012345 gives
        // "s89012345"; base is a var because the tag picker swaps it for a copy.
        var base = existing ?: ChartSeries(
            id = "s" + System.nanoTime().toString().takeLast(8),
            label = "",
            serverId = servers.firstOrNull()?.id ?: "",
            color = Palette.seriesColor(index)
        )
        // The colour is held apart from base, and collect writes it into the saved series.
        var color = base.color

        // The server dropdown shows names only; collect maps the chosen name back to an id.
        binding.inputServer.setSimpleItems(servers.map { it.name }.toTypedArray())
        binding.inputDataType.setSimpleItems(
            DataType.entries.filter { it.isPlottable }.map { it.label }.toTypedArray()
        )
        binding.inputFunction.setSimpleItems(
            ReadFunction.entries.map { it.label }.toTypedArray()
        )
        fill(binding, servers, base)
        paintSwatch(binding.buttonColor, color, context.getString(R.string.label_series_color))

        // Changing the type updates the bit-index visibility and the function field at once,
        // without waiting for save.
        binding.inputDataType.setOnItemClickListener { _, _, _, _ ->
            applyType(binding, DataType.fromLabel(binding.inputDataType.text.toString()))
        }
        binding.buttonColor.setOnClickListener {
            ColorPickerSheet.show(
                context, context.getString(R.string.label_series_color), color
            ) { picked ->
                color = picked
                paintSwatch(binding.buttonColor, color, context.getString(R.string.label_series_color))
            }
        }
        binding.buttonPick.setOnClickListener {
            // A picked tag overwrites the label and all addressing and scaling fields, but keeps
            // the series id and colour; fill then rewrites every input, so unsaved edits are lost.
            TagPicker.show(context, known, servers) { ref ->
                val w = ref.widget
                base = base.copy(
                    label = w.tag,
                    serverId = w.serverId,
                    unitId = w.unitId,
                    readFunction = w.readFunction,
                    registerAddress = w.registerAddress,
                    dataType = w.dataType,
                    bitIndex = w.bitIndex,
                    decimals = w.decimals,
                    scaleFactor = w.scaleFactor,
                    offset = w.offset
                )
                fill(binding, servers, base)
            }
        }

        // The Save button gets a null listener here and its real handler later, so Save does not
        // close the dialog on its own and a failed validation leaves the form open.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title_series)
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // The button only exists once the dialog is shown, so the handler is attached in the show
        // listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val saved = collect(context, binding, base, color, servers) ?: return@setOnClickListener
                onSave(saved)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Writes every input from the given series, then sets field visibility to match its data type.
     */
    private fun fill(
        binding: DialogChartSeriesBinding,
        servers: List<NetworkServer>,
        base: ChartSeries
    ) {
        binding.inputLabel.setText(base.label)
        // Passing false sets the dropdown text without opening its filtered suggestion list.
        binding.inputServer.setText(serverName(servers, base.serverId), false)
        binding.inputSlaveId.setText(base.unitId.toString())
        binding.inputAddress.setText(base.registerAddress.toString())
        binding.inputDataType.setText(base.dataType.label, false)
        binding.inputFunction.setText(base.readFunction.label, false)
        binding.inputBitIndex.setText(base.bitIndex.toString())
        binding.inputScale.setText(trimNumber(base.scaleFactor))
        binding.inputOffset.setText(trimNumber(base.offset))
        binding.inputDecimals.setText(base.decimals.toString())
        applyType(binding, base.dataType)
    }

    /**
     * Coil types keep the function field disabled because collect then reuses base's read function
     * and ignores the field.
     */
    private fun applyType(binding: DialogChartSeriesBinding, type: DataType) {
        binding.layoutBitIndex.visibility = if (type.needsBitIndex) View.VISIBLE else View.GONE
        binding.inputFunction.isEnabled = !type.isCoil
    }

    private fun collect(
        context: Context,
        binding: DialogChartSeriesBinding,
        base: ChartSeries,
        color: Int,
        servers: List<NetworkServer>
    ): ChartSeries? {
        // Clears old errors first so that only the field that fails this attempt shows a message.
        listOf(
            binding.layoutLabel, binding.layoutSlaveId, binding.layoutAddress,
            binding.layoutBitIndex, binding.layoutScale, binding.layoutOffset,
            binding.layoutDecimals
        ).forEach { it.error = null }

        val label = binding.inputLabel.text?.toString()?.trim().orEmpty()
        if (label.length > ChartSeries.MAX_LABEL_LENGTH) {
            binding.layoutLabel.error = context.getString(R.string.error_too_long, ChartSeries.MAX_LABEL_LENGTH)
            return null
        }
        // An empty label is accepted; a non-empty one is blocked if TagName.reject returns a
        // message.
        if (label.isNotEmpty()) TagName.reject(label)?.let {
            binding.layoutLabel.error = it; return null
        }

        val slaveId = binding.inputSlaveId.text?.toString()?.trim()?.toIntOrNull()
        if (slaveId == null || slaveId !in 1..247) {
            binding.layoutSlaveId.error = context.getString(R.string.error_range, 1, 247); return null
        }
        val address = binding.inputAddress.text?.toString()?.trim()?.toIntOrNull()
        if (address == null || address !in 0..10000) {
            binding.layoutAddress.error =
                context.getString(R.string.error_range, 0, 10000); return null
        }
        val type = DataType.fromLabel(binding.inputDataType.text.toString())

        // The bit index is read only when the type needs it; otherwise the previous value is kept
        // and the hidden field is ignored.
        val bitIndex = if (type.needsBitIndex) {
            binding.inputBitIndex.text?.toString()?.trim()?.toIntOrNull()
                ?.takeIf { it in 0..15 }
                ?: run {
                    binding.layoutBitIndex.error = context.getString(R.string.error_range, 0, 15)
                    return null
                }
        } else base.bitIndex

        val scale = binding.inputScale.text?.toString()?.trim()?.toDoubleOrNull()
        // Zero, NaN and infinite scales are rejected, so input such as "1e400", which parses to
        // infinity, fails here.
        if (scale == null || scale == 0.0 || !scale.isFinite()) {
            binding.layoutScale.error = context.getString(R.string.error_scale_zero); return null
        }
        val offset = binding.inputOffset.text?.toString()?.trim()?.toDoubleOrNull()
        if (offset == null || !offset.isFinite()) {
            binding.layoutOffset.error = context.getString(R.string.error_number); return null
        }
        val decimals = binding.inputDecimals.text?.toString()?.trim()?.toIntOrNull()
        if (decimals == null || decimals !in 0..MAX_DECIMALS) {
            binding.layoutDecimals.error =
                context.getString(R.string.error_range, 0, MAX_DECIMALS); return null
        }

        val serverName = binding.inputServer.text.toString()
        // If no server has the shown name, the series keeps its previous server id.
        val serverId = servers.firstOrNull { it.name == serverName }?.id ?: base.serverId

        return base.copy(
            label = label,
            serverId = serverId,
            unitId = slaveId,
            readFunction = if (type.isCoil) base.readFunction
            else ReadFunction.fromLabel(binding.inputFunction.text.toString()),
            registerAddress = address,
            dataType = type,
            bitIndex = bitIndex,
            decimals = decimals,
            scaleFactor = scale,
            offset = offset,
            color = color
        )
    }

    /**
     * Falls back to the first server's name, or to empty text when there are no servers.
     */
    private fun serverName(servers: List<NetworkServer>, id: String): String =
        servers.firstOrNull { it.id == id }?.name ?: servers.firstOrNull()?.name.orEmpty()

    /**
     * Whole numbers drop the fraction, so 2.0 shows as "2", while 0.5 stays "0.5".
     */
    private fun trimNumber(value: Double): String =
        if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
}
