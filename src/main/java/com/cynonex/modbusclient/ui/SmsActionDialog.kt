package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.MessageEntry
import com.cynonex.modbusclient.PhoneEntry
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.SmsAction
import com.cynonex.modbusclient.SmsText
import com.cynonex.modbusclient.databinding.DialogAlarmSmsBinding

/**
 * Edits an alarm's SMS: on or off, up to two numbers from the phone book, a message from the
 * library and the least gap between texts. Returns the edited copy through onSave; nothing here
 * persists.
 */
object SmsActionDialog {

    fun show(
        context: Context,
        action: SmsAction,
        phones: List<PhoneEntry>,
        messages: List<MessageEntry>,
        /** False when the device cannot send texts at all. */
        hasTelephony: Boolean,
        maySendSms: () -> Boolean,
        /** Asks for the SMS permission; may be null. */
        requestSms: (() -> Unit)?,
        onSave: (SmsAction) -> Unit,
    ) {
        val binding = DialogAlarmSmsBinding.inflate(LayoutInflater.from(context))
        var firstId = action.firstPhoneId
        var secondId = action.secondPhoneId
        var messageId = action.messageId

        binding.switchEnabled.isChecked = action.enabled
        binding.inputGap.setText(action.gap.toString())
        binding.textNoTelephony.visibility = if (hasTelephony) View.GONE else View.VISIBLE

        // Index 0 is the "none" entry, so list position p maps to phones[p - 1] and messages[p - 1].
        val none = context.getString(R.string.sms_none)
        val phoneNames = listOf(none) + phones.map { it.displayName() }
        binding.inputFirst.setSimpleItems(phoneNames.toTypedArray())
        binding.inputSecond.setSimpleItems(phoneNames.toTypedArray())
        binding.inputMessage.setSimpleItems((listOf(none) + messages.map { it.displayTitle() }).toTypedArray())
        // An id no longer in the book or library shows as missing rather than blank.
        fun phoneLabel(id: String) = if (id.isEmpty()) none
            else phones.firstOrNull { it.id == id }?.displayName() ?: context.getString(R.string.block_source_missing)
        binding.inputFirst.setText(phoneLabel(firstId), false)
        binding.inputSecond.setText(phoneLabel(secondId), false)
        binding.inputMessage.setText(
            if (messageId.isEmpty()) none
            else messages.firstOrNull { it.id == messageId }?.displayTitle() ?: context.getString(R.string.block_source_missing),
            false,
        )

        fun showPreview() {
            // The text as written, placeholders and all, with what it costs to send.
            val text = messages.firstOrNull { it.id == messageId }?.text.orEmpty()
            binding.textPreview.text = text
            binding.textCost.text = if (text.isEmpty()) "" else context.getString(
                R.string.sms_cost, text.length, SmsText.segments(text), SmsText.encodingLabel(text)
            )
        }
        fun applyEnabled() {
            binding.groupSms.visibility = if (binding.switchEnabled.isChecked) View.VISIBLE else View.GONE
        }
        showPreview()
        applyEnabled()

        binding.switchEnabled.setOnCheckedChangeListener { _, isChecked ->
            applyEnabled()
            // The permission is asked for when texts are switched on, and only where they can be sent.
            if (isChecked && hasTelephony && !maySendSms()) requestSms?.invoke()
        }
        binding.inputFirst.setOnItemClickListener { _, _, position, _ ->
            firstId = if (position == 0) "" else phones[position - 1].id
        }
        binding.inputSecond.setOnItemClickListener { _, _, position, _ ->
            secondId = if (position == 0) "" else phones[position - 1].id
        }
        binding.inputMessage.setOnItemClickListener { _, _, position, _ ->
            messageId = if (position == 0) "" else messages[position - 1].id
            showPreview()
        }
        binding.inputGap.doAfterTextChanged { binding.layoutGap.error = null }

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title_alarm_sms)
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // Replaced once shown, so a gap out of range keeps the dialog open with its error.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val gap = binding.inputGap.text?.toString()?.trim()?.toIntOrNull()
                if (gap == null || gap !in SmsAction.MIN_GAP_MINUTES..SmsAction.MAX_GAP_MINUTES) {
                    binding.layoutGap.error = context.getString(
                        R.string.error_range, SmsAction.MIN_GAP_MINUTES, SmsAction.MAX_GAP_MINUTES
                    )
                    return@setOnClickListener
                }
                onSave(
                    action.copy(
                        enabled = binding.switchEnabled.isChecked,
                        firstPhoneId = firstId,
                        secondPhoneId = secondId,
                        messageId = messageId,
                        minGapMinutes = gap,
                    )
                )
                dialog.dismiss()
            }
        }
        dialog.show()
    }
}
