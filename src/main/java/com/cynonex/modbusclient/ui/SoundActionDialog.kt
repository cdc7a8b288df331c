/*
 * Shows a modal editor for a SoundAction, built from an inflated binding and filled in from the
 * given action. Moving the volume bar updates a percentage label, and the enabled switch shows or
 * hides the sound options. Test builds a copy from the current controls and sends it to onPreview.
 * Save stops any preview and then sends the same kind of copy to onSave. Every way of closing the
 * dialog calls onStopPreview, so that callback may run more than once for a single close.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.SeekBar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.AlarmSound
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.SoundAction
import com.cynonex.modbusclient.databinding.DialogAlarmSoundBinding

/**
 * Edits a sound action. Returns the edited copy through [onSave]; nothing here persists.
 */
object SoundActionDialog {

    /**
     * Nothing is returned. The caller gets results only through the three callbacks, and onSave
     * runs only for the positive button.
     */
    fun show(
        context: Context,
        action: SoundAction,
        /** True when the device volume is muted, so nothing we play will be heard. */
        deviceVolumeIsZero: Boolean,
        onPreview: (SoundAction) -> Unit,
        onStopPreview: () -> Unit,
        onSave: (SoundAction) -> Unit,
    ) {
        val b = DialogAlarmSoundBinding.inflate(LayoutInflater.from(context))

        b.switchEnabled.isChecked = action.enabled
        b.switchUntilAck.isChecked = action.untilAcknowledged

        b.inputEffect.setSimpleItems(AlarmSound.entries.map { it.label }.toTypedArray())
        b.inputEffect.setText(action.effect.label, false)

        // The progress is set before the listener is attached, so it triggers no label update;
        // showVolume below fills the label in instead.
        b.seekVolume.progress = action.volume
        // Warn when the device volume is muted.
        b.textVolumeWarning.visibility =
            if (deviceVolumeIsZero) android.view.View.VISIBLE else android.view.View.GONE

        fun applyEnabled() {
            b.groupSound.visibility =
                if (b.switchEnabled.isChecked) android.view.View.VISIBLE else android.view.View.GONE
        }
        fun showVolume() {
            b.textVolume.text = context.getString(R.string.sound_volume_percent, currentVolume(b))
        }

        // Listeners fire only on later changes, so the starting visibility and label have to be
        // applied by hand once.
        applyEnabled()
        showVolume()

        b.switchEnabled.setOnCheckedChangeListener { _, _ -> applyEnabled() }
        b.seekVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) = showVolume()
            override fun onStartTrackingTouch(s: SeekBar?) = Unit
            override fun onStopTrackingTouch(s: SeekBar?) = Unit
        })

        // Test previews the current settings without saving.
        b.buttonTest.setOnClickListener { onPreview(collect(b, action)) }
        // Stop calls only the callback and leaves the dialog open.
        b.buttonStopTest.setOnClickListener { onStopPreview() }

        // Save and Cancel each stop the preview, and the dismiss listener then stops it again once
        // the dialog closes.
        MaterialAlertDialogBuilder(context)
        .setTitle(R.string.title_alarm_sound)
            .setView(b.root)
            .setPositiveButton(R.string.action_save) { _, _ ->
                onStopPreview(); onSave(collect(b, action))
                }
            .setNegativeButton(R.string.action_cancel) {_, _ ->
                onStopPreview() }

            .setOnDismissListener { onStopPreview() }.show()
    }

    /**
     * The bar's progress is clamped to 10–100, so the label and the saved volume always agree. For
     * example, a progress of 3 is shown and saved as 10.
     */
    private fun currentVolume(bd: DialogAlarmSoundBinding): Int =
        bd.seekVolume.progress.coerceIn(10, 100)

    /**
     * copy keeps every field of the original action except these four, so fields this dialog
     * cannot edit pass through unchanged.
     */
    private fun collect(bd: DialogAlarmSoundBinding, base: SoundAction): SoundAction = base.copy(
        enabled = bd.switchEnabled.isChecked,
        effect = AlarmSound.fromLabel(bd.inputEffect.text.toString()),
        volumePercent = currentVolume(bd),
        untilAcknowledged = bd.switchUntilAck.isChecked,
    )
}
