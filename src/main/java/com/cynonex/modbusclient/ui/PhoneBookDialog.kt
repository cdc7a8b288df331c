/*
 * Edits a phone book in a fullscreen dialog and hands the result back only on a valid save. show
 * copies the entries into a mutable list, and refresh rebuilds every row from that list after each
 * add, edit or delete. editRow checks one entry in an alert dialog and reports it through a
 * callback, and confirmDelete asks before a removal. Nothing reaches onSave until
 * PhoneEntry.reject accepts the whole list, and Back dismisses without calling onSave.
 */
package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.PhoneEntry
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.DialogDirectoryBinding
import com.cynonex.modbusclient.databinding.DialogPhoneRowBinding
import com.cynonex.modbusclient.databinding.ItemDirectoryRowBinding

/**
 * The callers' phone book: up to ten name+number pairs, shown fullscreen.
 * Removing an entry asks for confirmation and names the panels that still
 * use it.
 */
object PhoneBookDialog {

    fun show(
        context: Context,
        entries: List<PhoneEntry>,
        newId: () -> String,
        inUse: (String) -> List<String>,
        onSave: (List<PhoneEntry>) -> Unit,
    ) {
        val binding = DialogDirectoryBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context, R.style.Theme_TikaModbusClient_FullScreen)
        dialog.setContentView(binding.root)
        binding.textTitle.setText(R.string.title_phone_book)
        binding.textHint.setText(R.string.hint_phone_book)
        binding.textEmpty.setText(R.string.phone_book_empty)

        // Working copy, so the caller's list is not changed here; edits leave only through onSave.
        val list = entries.toMutableList()
        // lateinit lets the lambda refer to itself, because each row callback calls refresh to
        // rebuild all rows.
        lateinit var refresh: () -> Unit
        refresh = {
            binding.listRows.removeAllViews()
            list.forEachIndexed { index, entry ->
                val row = ItemDirectoryRowBinding.inflate(
                    LayoutInflater.from(context), binding.listRows, true,
                )
                row.textTitle.setText(entry.displayName())
                row.textDetail.setText(entry.number.trim())

                val edit = View.OnClickListener {
                    // index is captured when the rows are built. Every change calls refresh, which
                    // rebuilds the rows, so each listener's index matches the current list.
                    editRow(context, entry, list, index) { updated ->
                        list[index] = updated
                        refresh()
                    }
                }
                row.root.setOnClickListener(edit)
                row.buttonEdit.setOnClickListener(edit)
                row.buttonDelete.setOnClickListener {
                    // inUse is asked at click time, so the warning reflects the panels using the
                    // entry when delete is pressed.
                    confirmDelete(context, entry, inUse(entry.id)) {
                        list.removeAt(index)
                        refresh()
                    }
                }
            }
            binding.textEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            val full = list.size >= PhoneEntry.MAX_ENTRIES
            binding.buttonAdd.isEnabled = !full
            binding.buttonAdd.setText(
                if (full) context.getString(R.string.hint_phone_book_full, PhoneEntry.MAX_ENTRIES)
                else context.getString(R.string.action_add_row)
            )
            binding.textSummary.text = context.resources.getQuantityString(
                R.plurals.phone_book_count, list.size, list.size,
            )
        }
        // First build. refresh also shows the empty text, disables Add once the list reaches
        // MAX_ENTRIES and updates the count summary.
        refresh()

        binding.buttonAdd.setOnClickListener {
            editRow(context, null, list, -1) { created ->
                list += created.copy(id = newId())
                refresh()
            }
        }
        binding.buttonSave.setOnClickListener {
            // A non-null result is shown as the message, and the fullscreen dialog stays open for
            // corrections.
            val error = PhoneEntry.reject(list)
            if (error != null) {
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.title_phone_book)
                    .setMessage(error)
                    .setPositiveButton(R.string.action_close, null)
                    .show()
                return@setOnClickListener
            }
            // toList passes a separate list, so the caller never holds the working copy.
            onSave(list.toList())
            dialog.dismiss()
        }
        binding.buttonBack.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /** Shows who is about to go, or which panels still use this entry. */
    private fun confirmDelete(
        context: Context,
        entry: PhoneEntry,
        usedBy: List<String>,
        onConfirm: () -> Unit,
    ) {
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.confirm_delete_phone_title)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_delete) { _, _ -> onConfirm() }
        // If panels still use the entry, their names are joined with commas, for example "A, B";
        // otherwise the entry's summary is shown.
        if (usedBy.isNotEmpty()) {
            builder.setMessage(context.getString(R.string.phone_in_use, usedBy.joinToString(", ")))
        } else {
            builder.setMessage(entry.summary())
        }
        builder.show()
    }

    /** Add/edit one caller; [index] is -1 for a new entry. */
    internal fun editRow(
        context: Context,
        existing: PhoneEntry?,
        rows: List<PhoneEntry>,
        index: Int,
        onDone: (PhoneEntry) -> Unit,
    ): Dialog {
        val binding = DialogPhoneRowBinding.inflate(LayoutInflater.from(context))
        binding.inputName.setText(existing?.name ?: "")
        binding.inputNumber.setText(existing?.number ?: "")

        // The positive button gets a null listener here and is rewired once shown, so a failed
        // check does not dismiss the dialog as a plain button click would.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title_phone_entry)
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Clear errors from the previous attempt before checking again.
                binding.layoutName.error = null
                binding.layoutNumber.error = null
                val name = binding.inputName.text?.toString().orEmpty().trim()
                val number = binding.inputNumber.text?.toString().orEmpty().trim()
                // Checks run in order: name length, diallable number, duplicate. The first failure
                // sets its field error and stops.
                if (name.length > PhoneEntry.MAX_NAME_LENGTH) {
                    binding.layoutName.error = context.getString(R.string.error_too_long, PhoneEntry.MAX_NAME_LENGTH)
                    return@setOnClickListener
                }
                if (!PhoneEntry.isDiallable(number)) {
                    binding.layoutNumber.error = context.getString(R.string.error_bad_number)
                    return@setOnClickListener
                }
                // Numbers clash when their digits match, whatever the formatting.
                val typed = number.filter(Char::isDigit)
                // The entry's own position is skipped; a new entry has index -1, which matches no
                // row. For example, "+1 (555) 010" and "1555010" both reduce to 1555010 and clash.
                val clash = rows.withIndex().firstOrNull { (at, row) ->
                    at != index && row.number.filter(Char::isDigit) == typed
                }
                if (clash != null) {
                    binding.layoutNumber.error =
                        context.getString(R.string.error_number_taken, number)
                    return@setOnClickListener
                }
                // An edit keeps the existing id; a new entry gets an empty id, which the caller
                // replaces.
                onDone((existing?.copy(name = name, number = number)
                    ?: PhoneEntry("", name, number)))
                dialog.dismiss()
            }
        }
        dialog.show()
        // The dialog is returned already shown.
        return dialog
    }
}
