/*
 * Builds a full-screen form from a GlobalSettings value and fills each control from it. On save,
 * the raw texts and switch states go to GlobalSettingsValidator, with the original settings as
 * base. An Invalid result puts its message on the matching text-field layout and the dialog stays
 * open. A Valid result is handed to onSave and the dialog then closes. Cancel and back only close.
 */
package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import com.cynonex.modbusclient.GlobalSettings
import com.cynonex.modbusclient.GlobalSettingsValidator
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.ScreenOrientation
import com.cynonex.modbusclient.SettingsValidation
import com.cynonex.modbusclient.databinding.DialogGlobalSettingsBinding

/**
 * Full-screen dialog for the project's global settings. The text fields are checked by
 * [GlobalSettingsValidator]; the first field at fault shows its message and the dialog stays open.
 */
object GlobalSettingsDialog {

    /** Opens on [settings]; [onSave] gets the checked settings and the dialog closes. */
    fun show(context: Context, settings: GlobalSettings, onSave: (GlobalSettings) -> Unit) {
        val binding = DialogGlobalSettingsBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context, R.style.Theme_TikaModbusClient_FullScreen)
        dialog.setContentView(binding.root)

        binding.inputOrientation.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, ScreenOrientation.entries.map { it.label }),
        )
        // Passing false keeps the adapter from filtering the list down to the current label.
        binding.inputOrientation.setText(settings.orientation.label, false)
        binding.switchFullScreen.isChecked = settings.fullScreen
        binding.switchShowGrid.isChecked = settings.showGrid
        binding.switchSnapToGrid.isChecked = settings.snapToGrid
        binding.inputGridSize.setText(settings.gridSizeDp.toString())
        binding.switchGroupReads.isChecked = settings.groupReads
        binding.switchShareReads.isChecked = settings.shareIdenticalReads
        binding.inputMaxGap.setText(settings.maxRegisterGap.toString())
        binding.inputDelay.setText(settings.requestDelayMs.toString())
        binding.inputTimeout.setText(settings.responseTimeoutMs.toString())

        // Only the four text fields have layouts here. An Invalid result naming any other field
        // finds no entry, so nothing is shown and the dialog simply stays open.
        val layouts = mapOf(
            SettingsValidation.Field.GRID_SIZE to binding.layoutGridSize,
            SettingsValidation.Field.MAX_GAP to binding.layoutMaxGap,
            SettingsValidation.Field.DELAY to binding.layoutDelay,
            SettingsValidation.Field.TIMEOUT to binding.layoutTimeout,
        )
        binding.buttonSave.setOnClickListener {
            // Every error is cleared first, so after each attempt at most the one field reported
            // now shows a message, and a corrected field loses its old one.
            layouts.values.forEach { it.error = null }
            // The numeric fields are passed as raw strings, with null text turned into an empty
            // string, so parsing and range checks are left to the validator. The orientation is
            // looked up again from the label shown in the field.
            val result = GlobalSettingsValidator.validate(
                base = settings,
                orientation = ScreenOrientation.fromLabel(binding.inputOrientation.text.toString()),
                fullScreen = binding.switchFullScreen.isChecked,
                showGrid = binding.switchShowGrid.isChecked,
                snapToGrid = binding.switchSnapToGrid.isChecked,
                gridSize = binding.inputGridSize.text?.toString().orEmpty(),
                groupReads = binding.switchGroupReads.isChecked,
                shareIdenticalReads = binding.switchShareReads.isChecked,
                maxGap = binding.inputMaxGap.text?.toString().orEmpty(),
                delay = binding.inputDelay.text?.toString().orEmpty(),
                timeout = binding.inputTimeout.text?.toString().orEmpty(),
            )
            when (result) {
                is SettingsValidation.Invalid -> layouts[result.field]?.error = result.message
                is SettingsValidation.Valid -> {
                    // onSave runs before dismiss, so the caller receives the settings while the
                    // dialog is still on screen.
                    onSave(result.settings)
                    dialog.dismiss()
                }
            }
        }
        // Cancel and back both close without calling onSave, so any edits are dropped.
        binding.buttonCancel.setOnClickListener { dialog.dismiss() }
        binding.buttonBack.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
