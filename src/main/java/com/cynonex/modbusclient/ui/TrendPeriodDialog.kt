/*
 * Offers the presets plus one final entry that opens a second dialog, which is filled in from the
 * current period's unit and amount. onPick receives either the chosen preset or the custom period,
 * and the custom dialog calls it only after the amount passes validation. Save's click handler is
 * replaced once the dialog is shown, so a rejected amount keeps the dialog open with an error on
 * the field.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TrendPeriod
import com.cynonex.modbusclient.TrendUnit

/**
 * Picks a trend period: one of the presets, or a custom unit and amount
 * (1..999) entered in a second dialog.
 */
object TrendPeriodDialog {

    fun show(context: Context, current: TrendPeriod, onPick: (TrendPeriod) -> Unit) {
        val labels = TrendPeriod.PRESETS.map { it.label } +
            context.getString(R.string.action_select_period)
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title_trend_period)
            .setItems(labels.toTypedArray()) { _, which ->
                if (which < TrendPeriod.PRESETS.size) onPick(TrendPeriod.PRESETS[which])
                else showCustom(context, current, onPick)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun showCustom(context: Context, current: TrendPeriod, onPick: (TrendPeriod) -> Unit) {
        val density = context.resources.displayMetrics.density
        val pad = (24 * density).toInt()

        val unitList = MaterialAutoCompleteTextView(context).apply {
            // TYPE_NULL stops the keyboard from editing the unit, so it can only be picked from
            // the dropdown.
            inputType = InputType.TYPE_NULL
            val adapter = ArrayAdapter(
                context, android.R.layout.simple_list_item_1,
                TrendUnit.entries.map { it.label }
            )
            setAdapter(adapter)
            // Passing false as the filter flag keeps the dropdown from narrowing its list to the
            // current label.
            setText(current.unit.label, false)
        }
        val unitLayout = TextInputLayout(
            context, null,
            com.google.android.material.R.attr.textInputOutlinedExposedDropdownMenuStyle
        ).apply {
            hint = context.getString(R.string.label_period_unit)
            addView(unitList)
        }

        val amountEdit = TextInputEditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(current.amount.toString())
        }
        val amountLayout = TextInputLayout(context).apply {
            hint = context.getString(R.string.label_period_amount)
            addView(amountEdit)
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(unitLayout)
            addView(amountLayout)
        }

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.action_select_period)
            .setView(content)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            // The button's own listener is overridden after show, because the builder's default
            // handler would dismiss the dialog even when the input is rejected.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val amount = amountEdit.text?.toString()?.trim()?.toIntOrNull()
                // Blank or non-numeric text, and values too large for an Int, give null; 0 and
                // 1000 fail the range check, while 12 passes.
                if (amount == null || amount !in 1..999) {
                    amountLayout.error = context.getString(R.string.error_range, 1, 999)
                } else {
                    onPick(TrendPeriod(amount, TrendUnit.fromLabel(unitList.text.toString())))
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }
}
