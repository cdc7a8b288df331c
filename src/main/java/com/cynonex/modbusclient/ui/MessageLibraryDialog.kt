/*
 * Shows a full-screen editor over a working copy of the message templates, so nothing reaches the
 * caller until Save succeeds. Every edit, add or delete changes that copy and then calls refresh,
 * which rebuilds all row views and updates the empty text, the add button and the count summary.
 * Editing and adding go through editRow, which checks a single template in a nested alert and
 * returns it through a callback. Deletion goes through confirmDelete. Save runs
 * MessageEntry.reject on the whole list and calls onSave and closes only when that yields null.
 */
package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.MessageEntry
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.SmsText
import com.cynonex.modbusclient.databinding.DialogDirectoryBinding
import com.cynonex.modbusclient.databinding.DialogMessageRowBinding
import com.cynonex.modbusclient.databinding.ItemDirectoryRowBinding

/**
 * Full-screen dialog for editing the message library (the app's SMS templates).
 *
 * Warns before deleting a template that is still in use.
 */
object MessageLibraryDialog {

    /**
     * newId is called only for newly added rows, and inUse is called only when a delete button is
     * pressed, so both see the state at click time.
     */
    fun show(
        context: Context,
        entries: List<MessageEntry>,
        newId: () -> String,
        inUse: (templateId: String) -> List<String>,
        onSave: (List<MessageEntry>) -> Unit,
    ) {
        val dialogBinding = DialogDirectoryBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context, R.style.Theme_TikaModbusClient_FullScreen)
        dialog.setContentView(dialogBinding.root)
        dialogBinding.textTitle.setText(R.string.title_message_library)
        dialogBinding.textHint.setText(
            context.getString(
                R.string.hint_message_library,
                MessageEntry.PLACEHOLDERS.joinToString(" "),
            ),
        )
        dialogBinding.textEmpty.setText(R.string.message_library_empty)

        // This is the working copy. Back dismisses the dialog without calling onSave, which
        // discards it.
        val rows = entries.toMutableList()
        // Declared lateinit so the refresh lambda can call itself from the edit and delete
        // callbacks it installs.
        lateinit var refresh: () -> Unit
        refresh = {
            dialogBinding.listRows.removeAllViews()
            rows.forEachIndexed { index, entry ->
                val row = ItemDirectoryRowBinding.inflate(
                    LayoutInflater.from(context), dialogBinding.listRows, true,
                )
                row.textTitle.text = entry.displayTitle()
                row.textDetail.text = entry.text.trim()
                // This captures the index and entry from the current build. That is sound only
                // because every change rebuilds all rows. For example, after deleting index 1 of
                // 3, the former index 2 is redrawn as index 1.
                val onEdit = {
                    editRow(context, existing = entry) {
                        rows[index] = it
                        refresh()
                    }
                    Unit
                }
                row.root.setOnClickListener { onEdit() }
                row.buttonEdit.setOnClickListener { onEdit() }
                row.buttonDelete.setOnClickListener {
                    confirmDelete(context, entry, inUse(entry.id)) {
                        rows.removeAt(index)
                        refresh()
                    }
                }
            }
            dialogBinding.textEmpty.visibility =
                if (rows.isEmpty()) View.VISIBLE else View.GONE
            // The library holds at most 20 entries.
            val atLimit = rows.size >= MessageEntry.MAX_ENTRIES
            dialogBinding.buttonAdd.isEnabled = !atLimit
            dialogBinding.buttonAdd.text = if (atLimit) {
                // At the limit the add button is disabled and its label turns into the limit
                // message instead of the add action.
                context.getString(R.string.hint_message_library_full, MessageEntry.MAX_ENTRIES)
            } else {
                context.getString(R.string.action_add_row)
            }
            dialogBinding.textSummary.text =
                context.resources.getQuantityString(R.plurals.message_library_count, rows.size, rows.size)
        }
        // Draws the initial list; later calls come only from the change callbacks.
        refresh()

        dialogBinding.buttonAdd.setOnClickListener {
            editRow(context, existing = null) {
                // editRow returns new entries with an empty id, so the real id is assigned here.
                rows.add(it.copy(id = newId()))
                refresh()
            }
        }

        dialogBinding.buttonSave.setOnClickListener {
            // A null result means the list is acceptable. Any other value is shown as the alert
            // message.
            val rejection = MessageEntry.reject(rows)
            if (rejection != null) {
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.title_message_library)
                    .setMessage(rejection)
                    .setPositiveButton(R.string.action_close, null)
                    .show()
                // Keeps the editor open with all edits intact so the user can correct the list.
                return@setOnClickListener
            }
            // Hands over a separate list, so the caller's copy does not change if this dialog is
            // reused.
            onSave(rows.toList())
            dialog.dismiss()
        }
        dialogBinding.buttonBack.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Confirm before deleting a template, warning when the message is still in use.
     * [usedBy] lists the places referencing it (empty when nothing does).
     */
    private fun confirmDelete(
        context: Context,
        entry: MessageEntry,
        usedBy: List<String>,
        onConfirm: () -> Unit,
    ) {
        // The template text is shown only when nothing references the entry.
        val label = entry.text.trim()
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.confirm_delete_message_title)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_delete) { _, _ -> onConfirm() }
        // When the entry is referenced, the in-use list replaces the text, for example naming two
        // places as "A, B".
        if (usedBy.isNotEmpty()) {
            builder.setMessage(context.getString(R.string.message_in_use, usedBy.joinToString(", ")))
        } else {
            builder.setMessage(label)
        }
        builder.show()
    }

    /** Edit (or create) one template: an optional title plus the SMS text. */
    private fun editRow(
        context: Context,
        existing: MessageEntry?,
        onDone: (MessageEntry) -> Unit,
    ) {
        val rowBinding = DialogMessageRowBinding.inflate(LayoutInflater.from(context))
        rowBinding.inputTitle.setText(existing?.title.orEmpty())
        rowBinding.inputText.setText(existing?.text.orEmpty())
        rowBinding.textPlaceholders.text = context.getString(
            R.string.hint_message_library,
            MessageEntry.PLACEHOLDERS.joinToString(" "),
        )
        // This counts the raw, untrimmed text, so leading and trailing spaces affect length and
        // segments even though Save trims them.
        fun showCost() {
            val text = rowBinding.inputText.text?.toString().orEmpty()
            rowBinding.textCost.text = context.getString(
                R.string.sms_cost,
                text.length,
                SmsText.segments(text),
                SmsText.encodingLabel(text),
            )
        }
        showCost()
        // Recomputes the cost on every edit so the length, segment count and encoding stay
        // current.
        rowBinding.inputText.doAfterTextChanged { showCost() }

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title_message_entry)
            .setView(rowBinding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // The positive button gets its listener only after the dialog is shown, because getButton
        // has no button before then. Setting it here also stops the alert from closing on its own
        // when validation fails.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Clears the errors from the previous attempt so that only the current failure is
                // shown.
                rowBinding.layoutTitle.error = null
                rowBinding.layoutText.error = null
                val title = rowBinding.inputTitle.text?.toString().orEmpty().trim()
                val text = rowBinding.inputText.text?.toString().orEmpty().trim()
                // The checks run in order and only the first failure is reported. For example, an
                // overlong title with empty text shows only the title error.
                when {
                    title.length > MessageEntry.MAX_TITLE_LENGTH -> {
                        rowBinding.layoutTitle.error =
                            context.getString(R.string.error_too_long, MessageEntry.MAX_TITLE_LENGTH)
                    }
                    text.isEmpty() -> {
                        rowBinding.layoutText.error = context.getString(R.string.error_required)
                    }
                    text.length > MessageEntry.MAX_TEXT_LENGTH -> {
                        rowBinding.layoutText.error =
                            context.getString(R.string.error_too_long, MessageEntry.MAX_TEXT_LENGTH)
                    }
                    else -> {
                        // An edited entry keeps its id through copy. A new entry gets an empty id
                        // that the caller replaces.
                        onDone(
                            existing?.copy(title = title, text = text)
                                ?: MessageEntry(id = "", title = title, text = text),
                        )
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.show()
    }
}
