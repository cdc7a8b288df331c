/*
 * Edits a working copy of a LIST control's (label, value) rows in a full-screen dialog and hands
 * the result to onSave only when the whole list passes ListItem.reject. A refresh lambda rebuilds
 * every row view from the working list after each change. Add and edit open editRow, which checks
 * one row against the others and reports the result through a callback. Back discards the working
 * copy.
 */
package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.ListItem
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.DialogListItemsBinding
import com.cynonex.modbusclient.databinding.DialogListRowBinding
import com.cynonex.modbusclient.databinding.ItemListRowBinding

/**
 * Builds the list of labelled values for a LIST control. A list is a
 * set of distinct (label, value) rows; the label is what the operator
 * sees, the value is what is written.
 *
 * Each row is added or edited in its own small dialog. Adding a row
 * takes the next value that is not already used.
 */
object ListItemsDialog {

    fun show(context: Context, items: List<ListItem>, onSave: (List<ListItem>) -> Unit) {
        val binding = DialogListItemsBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context, R.style.Theme_TikaModbusClient_FullScreen)
        dialog.setContentView(binding.root)

        // The caller's items are copied, so edits stay local until Save.
        val list = items.toMutableList()

        // Declared lateinit so the lambda can call itself from the click handlers it installs.
        lateinit var refresh: () -> Unit
        refresh = {
            binding.listRows.removeAllViews()
            list.forEachIndexed { index, item ->
                val row = ItemListRowBinding.inflate(
                    LayoutInflater.from(context), binding.listRows, true
                )
                row.textLabel.text = item.displayLabel()
                row.textValue.text = item.value.toString()
                val edit = View.OnClickListener {
                    // Passing index lets editRow skip this row when checking for a duplicate
                    // value.
                    editRow(context, item, list, index) {
                        list[index] = it
                        refresh()
                    }
                }
                row.root.setOnClickListener(edit)
                row.buttonEdit.setOnClickListener(edit)
                row.buttonDelete.setOnClickListener {
                    // Removing shifts later indices, so the immediate refresh rebinds every
                    // listener to its new position.
                    list.removeAt(index)
                    refresh()
                }
            }
            binding.textEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            // A full list disables the add button and says why on it.
            val full = list.size >= 64
            binding.buttonAdd.isEnabled = !full
            binding.buttonAdd.text = if (full) {
                // Once the list holds 64 rows, adding is disabled and the button text shows the
                // limit.
                context.getString(R.string.hint_list_full, 64)
            } else {
                context.getString(R.string.action_add_row)
            }
            binding.textSummary.text =
                context.resources.getQuantityString(
                    R.plurals.list_row_count, list.size, list.size
                )
        }
        refresh()

        binding.buttonAdd.setOnClickListener {
            // An index of -1 matches no row, so every existing value counts as taken.
            editRow(context, null, list, -1) { list.add(it); refresh() }
        }

        binding.buttonSave.setOnClickListener {
            // A non-null problem is shown in an alert and the editor stays open with the list
            // unchanged.
            val problem = ListItem.reject(list)
            if (problem != null) {
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.title_list_items)
                    .setMessage(problem)
                    .setPositiveButton(R.string.action_close, null)
                    .show()
                return@setOnClickListener
            }
            // onSave receives a snapshot rather than the working list itself.
            onSave(list.toList())
            dialog.dismiss()
        }
        binding.buttonBack.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Add or edit one row. [index] is -1 for a new row, which takes
     * the next free value.
     */
    private fun editRow(
        context: Context,
        existing: ListItem?,
        rows: List<ListItem>,
        index: Int,
        onDone: (ListItem) -> Unit,
    ) {
        val binding = DialogListRowBinding.inflate(LayoutInflater.from(context))
        binding.inputLabel.setText(existing?.label.orEmpty())
        // A new row is prefilled with the lowest unused value from nextFreeValue.
        binding.inputValue.setText(
            if (existing == null) nextFreeValue(rows).toString() else existing.value.toString()
        )

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(if (existing == null) R.string.action_add_row else R.string.title_edit_row)
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        // The positive button's listener is replaced once the dialog is showing, so a failed check
        // leaves the dialog open instead of dismissing it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val label = binding.inputLabel.text?.toString().orEmpty().trim()
                val value = binding.inputValue.text?.toString()?.trim()?.toIntOrNull()

                // The first failing check wins: an empty label reports required before the value
                // is looked at, and "abc" gives error_number while "40000" gives error_range.
                val problem = when {
                    label.isEmpty() -> context.getString(R.string.error_required)
                    label.length > 40 ->
                        context.getString(R.string.error_too_long, 40)
                    value == null -> context.getString(R.string.error_number)
                    value !in -32768..32767 ->
                        context.getString(
                            R.string.error_range, -32768, 32767
                        )
                    // With values [0, 1], editing index 1 to keep 1 passes, but adding 1 at index
                    // -1 is reported as taken.
                    rows.withIndex().any { (i, r) -> i != index && r.value == value } ->
                        context.getString(R.string.error_value_taken, value)
                    else -> null
                }

                binding.textError.text = problem
                binding.textError.visibility =
                    if (problem == null) View.GONE else View.VISIBLE
                if (problem != null) return@setOnClickListener

                // value is non-null here because a null value already produced a problem and
                // returned.
                onDone(ListItem(label, value!!))
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun nextFreeValue(rows: List<ListItem>): Int {
        val used = rows.map { it.value }.toSet()
        var value = 0
        // The scan counts up from 0, so used values {0, 1, 3} give 2, and negative values are
        // never suggested.
        while (value < 32767 && value in used) value++
        return value
    }
}
