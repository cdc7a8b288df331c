package com.cynonex.modbusclient.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.cynonex.modbusclient.AppAccess
import com.cynonex.modbusclient.Features
import com.cynonex.modbusclient.LICENCE_RULE_PAGE_CAP
import com.cynonex.modbusclient.LICENCE_WIDGET_CAP
import com.cynonex.modbusclient.Licence
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.DialogActivationBinding

/**
 * The licence activation: shows this device's id to send to the issuer, takes the code that
 * comes back and stores it through [AppAccess.activate]. Codes are only checked here, never made.
 */
object ActivationDialog {

    /**
     * The licence in force, in a line or two: the level with its limits and, for a time-limited
     * licence, the trial note.
     */
    fun summary(context: Context): CharSequence {
        val licence = AppAccess.licence(context)
        // The stable texts leave the rule pages out, as the trial-over message does, because rule
        // pages are not offered while Features.logic is off.
        val state = when (licence) {
            Licence.FREE -> if (Features.logic) R.string.licence_state_free
                else R.string.licence_state_free_stable
            Licence.RUNTIME -> if (Features.logic) R.string.licence_state_runtime
                else R.string.licence_state_runtime_stable
            Licence.FULL -> R.string.licence_state_full
        }
        val line = context.getString(state, LICENCE_WIDGET_CAP, LICENCE_RULE_PAGE_CAP)
        if (!licence.timeLimited) return line
        return line + "\n" + context.getString(R.string.gate_state_trial, AppAccess.TRIAL_MINUTES)
    }

    /**
     * Opens the dialog. [granted] runs with the licence now in force once a code is accepted; a
     * code that grants nothing keeps the dialog open with [R.string.code_wrong] under the field.
     */
    fun show(activity: AppCompatActivity, granted: (Licence) -> Unit) {
        val binding = DialogActivationBinding.inflate(LayoutInflater.from(activity))
        val deviceId = AppAccess.deviceId(activity)
        binding.textActivationState.text = summary(activity)
        binding.inputDeviceId.hint = activity.getString(R.string.label_device_id)
        binding.inputDeviceId.setText(deviceId)
        binding.buttonCopyId.setText(R.string.action_copy_device_id)
        binding.buttonCopyId.setOnClickListener {
            val clipboard =
                activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText(activity.getString(R.string.label_device_id), deviceId),
            )
            Toast.makeText(activity, R.string.device_id_copied, Toast.LENGTH_SHORT).show()
        }
        binding.layoutCode.hint = activity.getString(R.string.label_licence_code)
        binding.layoutCode.helperText = activity.getString(R.string.hint_activation)
        binding.inputCode.doAfterTextChanged { binding.layoutCode.error = null }

        val dialog = activity.formDialogBuilder()
            .setTitle(R.string.gate_licence)
            .setView(binding.root)
            .setPositiveButton(R.string.action_activate, null)  // wired in the show listener
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // Replacing the positive listener keeps the dialog open when the code is refused.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val code = binding.inputCode.text?.toString().orEmpty()
                val licence = AppAccess.activate(activity, code)
                if (licence == null) {
                    binding.layoutCode.error = activity.getString(R.string.code_wrong)
                } else {
                    dialog.dismiss()
                    granted(licence)
                }
            }
        }
        dialog.shrinksForKeyboard().show()
    }
}
