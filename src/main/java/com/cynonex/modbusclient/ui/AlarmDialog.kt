/*
 * Builds the add/edit dialog for an Alarm and turns its fields back into an Alarm. show derives a
 * base alarm, seeds the view binding from it, and uses fill and applyType to show the tag source
 * fields and hide the rows that do not apply to the current data type and watch mode. The four
 * action values live in locals captured by the button callbacks, and sub-dialogs replace them only
 * on OK. On Save, collect checks the fields in a fixed order; the first failure marks its field
 * and returns null so the dialog stays open. Otherwise the built alarm goes to onSave and the
 * dialog closes.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.Alarm
import com.cynonex.modbusclient.AlarmWatch
import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.NotifyAction
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.ReadFunction
import com.cynonex.modbusclient.SmsAction
import com.cynonex.modbusclient.SoundAction
import com.cynonex.modbusclient.TagName
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.WriteAction
import com.cynonex.modbusclient.databinding.DialogAlarmBinding
import com.cynonex.modbusclient.modbus.ModbusProtocol.MAX_BIT_INDEX
import com.cynonex.modbusclient.modbus.ModbusProtocol.MAX_UNIT_ID
import com.cynonex.modbusclient.modbus.ModbusProtocol.MIN_BIT_INDEX
import com.cynonex.modbusclient.modbus.ModbusProtocol.MIN_UNIT_ID
import com.cynonex.modbusclient.project.NetworkServer

/**
 * Dialog for adding or editing an Alarm - building and verification only.
 * collect carries every field the dialog doesn't expose to editing over from the base.
 */
object AlarmDialog {

    /** New alarm when existing is null; edit otherwise. */
    fun show(
        context: Context,
        existing: Alarm?,
        servers: List<NetworkServer>,
        known: List<TagRef>,            // tags for the picker and page lookup
        newId: () -> String,            // id generator for new alarms
        annunciation: Annunciation,
        onSave: (Alarm) -> Unit,
    ) {
        // One binding is shared by every helper below; each one reads or writes the views directly
        // rather than holding its own copy of the values.
        val binding = DialogAlarmBinding.inflate(LayoutInflater.from(context))

        // A new alarm takes a fresh id from newId and the first server's id ("" when there are no
        // servers); every other field comes from Alarm's constructor defaults.
        val base = existing ?: Alarm(
            id = newId(),
            serverId = servers.firstOrNull()?.id ?: "",
        )
        // Actions only replace the base ones when OK'd inside their dialogs
        var action: WriteAction = base.action
        var notify: NotifyAction = base.notify
        var sound: SoundAction = base.sound
        var sms: SmsAction = base.sms

        binding.inputName.setText(base.name)
        binding.switchEnabled.isChecked = base.enabled
        binding.inputMessage.setText(base.message)
        binding.switchUseHigh.isChecked = base.useHigh
        binding.switchUseLow.isChecked = base.useLow
        // trimNumber drops a zero fraction, so a limit of 80.0 shows as "80" while 80.5 stays
        // "80.5".
        binding.inputHigh.setText(trimNumber(base.highLimit))
        binding.inputLow.setText(trimNumber(base.lowLimit))

        // Only names are listed; collect maps the chosen name back to an id by first match, so two
        // servers with the same name always save as the first.
        binding.inputServer.setSimpleItems(servers.map { it.name }.toTypedArray())
        // Only types read as a number can be alarmed
        binding.inputDataType.setSimpleItems(
            DataType.entries.filter { alarmable(it) }.map { it.label }.toTypedArray()
        )
        // Function choice is ignored for types reading the coil bank
        binding.inputFunction.setSimpleItems(ReadFunction.entries.map { it.label }.toTypedArray())
        // The trigger is kept as display text; collect treats only the exact "on" string as true,
        // so any other text saves as false.
        binding.inputBitTrigger.setSimpleItems(
            arrayOf(context.getString(R.string.bit_trigger_on), context.getString(R.string.bit_trigger_off))
        )
        binding.inputBitTrigger.setText(
            context.getString(if (base.bitTrigger) R.string.bit_trigger_on else R.string.bit_trigger_off),
            false
        )
        // The watch label decides between value and comms alarms; applyType and collect both parse
        // it back with fromLabel.
        binding.inputWatch.setSimpleItems(AlarmWatch.entries.map { it.label }.toTypedArray())
        binding.inputWatch.setText(base.watch.label, false)
        binding.inputGrace.setText(base.commsGraceSeconds.toString())

        // fill runs before the text listener is attached below, so the tag helper text is set by
        // the explicit showPage call instead of by this setText.
        fill(binding, servers, base)

        // Each summary label is refreshed once here and again after its sub-dialog OKs a new
        // value.
        fun showAction() {
            binding.buttonAction.text = context.getString(R.string.label_alarm_action, action.summary())
        }
        showAction()
        fun showNotify() {
            binding.buttonNotify.text = context.getString(R.string.label_alarm_notify, notify.summary())
        }
        showNotify()
        fun showSound() {
            binding.buttonSound.text = context.getString(R.string.label_alarm_sound, sound.summary())
        }
        showSound()
        fun showSms() {
            binding.buttonSms.text = context.getString(
                R.string.label_alarm_sms,
                sms.summary(annunciation.phones, annunciation.messages)
            )
        }
        showSms()

        fun showPage() {
            // Matching trims both sides and ignores case, and the first known tag wins: typing
            // "Pump1 " finds a widget tagged "pump1" and names its page.
            val tagName = binding.inputTag.text?.toString()?.trim().orEmpty()
            val page = known.firstOrNull { it.widget.tag.trim().equals(tagName, ignoreCase = true) }
            binding.layoutTag.helperText = when {
                tagName.isEmpty() -> context.getString(R.string.alarm_page_prompt)
                page != null -> context.getString(R.string.alarm_page_helper, page.pageName)
                else -> context.getString(R.string.alarm_page_unknown)
            }
        }

        binding.inputTag.doAfterTextChanged { showPage() }
        // Both pickers re-run applyType with the current type label, because applyType reads the
        // watch mode from its own field and needs both.
        binding.inputDataType.setOnItemClickListener { _, _, _, _ ->
            applyType(binding, DataType.fromLabel(binding.inputDataType.text.toString()))
        }
        binding.inputWatch.setOnItemClickListener { _, _, _, _ ->
            applyType(binding, DataType.fromLabel(binding.inputDataType.text.toString()))
        }
        showPage()

        binding.buttonPick.setOnClickListener {
            // The pick is applied to a copy of base, not to the fields as edited, so only the tag
            // source fields change; name, limits, message and actions are left as they are.
            TagPicker.show(context, known, servers) { pick ->
                fill(
                    binding, servers,
                    base.copy(
                        tagName = pick.widget.tag,
                        serverId = pick.widget.serverId,
                        unitId = pick.widget.unitId,
                        readFunction = pick.widget.readFunction,
                        registerAddress = pick.widget.registerAddress,
                        dataType = pick.widget.dataType,
                        bitIndex = pick.widget.bitIndex,
                        decimals = pick.widget.decimals,
                        scaleFactor = pick.widget.scaleFactor,
                        offset = pick.widget.offset,
                    )
                )
                showPage()
                // Fill name from the tag
                if (binding.inputName.text.isNullOrBlank()) {
                    // A name the user already typed is never overwritten by the picked tag.
                    binding.inputName.setText(pick.widget.tag)
                }
            }
        }

        binding.buttonAction.setOnClickListener {
            // The callback reassigns the captured local; cancelling the sub-dialog leaves the
            // previous action in place. The three buttons below follow the same pattern.
            WriteActionDialog.show(
                context, action, servers, known,
                titleRes = R.string.section_alarm_action,
                hintRes = R.string.hint_write_action_alarm,
            ) { action = it; showAction() }
        }
        binding.buttonNotify.setOnClickListener {
            NotifyActionDialog.show(
                context, notify, annunciation.mayNotify, annunciation.requestNotify,
            ) { notify = it; showNotify() }
        }
        binding.buttonSound.setOnClickListener {
            SoundActionDialog.show(
                context, sound, annunciation.deviceVolumeIsZero(),
                annunciation.previewSound, annunciation.stopPreview,
            ) { sound = it; showSound() }
        }
        binding.buttonSms.setOnClickListener {
            SmsActionDialog.show(
                context, sms, annunciation.phones, annunciation.messages,
                annunciation.hasTelephony, annunciation.maySendSms, annunciation.requestSms,
            ) { sms = it; showSms() }
        }

        // The positive button gets a null listener here and its real handler after show, because a
        // builder listener would close the dialog even when validation fails.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(if (existing == null) R.string.action_add_alarm else R.string.title_edit_alarm)
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        dialog.setOnShowListener {
            // Replacing the button's click listener stops the automatic dismiss, so the dialog
            // closes only after collect returns an alarm.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val alarm = collect(
                    context, binding, base, action, notify, sound, sms, servers,
                ) ?: return@setOnClickListener
                onSave(alarm)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Whether [type]'s reading is a number AlarmMonitor can compare: hex and binary are shown as
     * digit strings, so an alarm on them would never trip.
     */
    internal fun alarmable(type: DataType): Boolean =
        type.isPlottable && type != DataType.HEX16 && type != DataType.HEX32 && type != DataType.BINARY

    /**
     * An unknown id falls back to the first server's name, so saving such an alarm stores the
     * first server's id; with no servers the field is empty and saves as "".
     */
    private fun serverName(servers: List<NetworkServer>, id: String): String =
        servers.firstOrNull { it.id == id }?.name ?: servers.firstOrNull()?.name ?: ""

    private fun watchNow(binding: DialogAlarmBinding) = AlarmWatch.fromLabel(binding.inputWatch.text.toString())

    // Visibility by what is actually watched now: type's group for value
    // alarms, grace field for comms alarms.
    private fun applyType(binding: DialogAlarmBinding, dataType: DataType) {
        // Example: comms watch with a bit type shows only the grace group, hiding the numeric
        // group, the bit trigger and the scaling row.
        val comms = watchNow(binding).isComms
        val bit = dataType.isBit
        binding.groupComms.visibility =
            if (comms) View.VISIBLE else View.GONE
        binding.groupNumeric.visibility =
            if (!comms && !bit) View.VISIBLE else View.GONE
        binding.layoutBitTrigger.visibility =  // bits only
            if (!comms && bit) View.VISIBLE else View.GONE
        // Scaling depends only on the type, so a numeric type keeps its scaling row visible even
        // in comms mode.
        binding.rowScaling.visibility =      // bit is no scale
            if (bit) View.GONE else View.VISIBLE
        // The bit index row follows needsBitIndex alone, whatever the watch mode.
        binding.layoutBitIndex.visibility =
            if (dataType.needsBitIndex) View.VISIBLE else View.GONE
    }

    private fun fill(binding: DialogAlarmBinding, servers: List<NetworkServer>, alarm: Alarm) {
        // fill sets only the source fields and ends with applyType so visibility matches the type
        // it just set.
        binding.inputTag.setText(alarm.tagName)
        binding.inputServer.setText(serverName(servers, alarm.serverId), false)
        binding.inputSlaveId.setText(alarm.unitId.toString())
        binding.inputAddress.setText(alarm.registerAddress.toString())
        binding.inputDataType.setText(alarm.dataType.label, false)
        binding.inputFunction.setText(alarm.readFunction.label, false)
        binding.inputBitIndex.setText(alarm.bitIndex.toString())
        binding.inputScale.setText(trimNumber(alarm.scaleFactor))
        binding.inputOffset.setText(trimNumber(alarm.offset))
        binding.inputDecimals.setText(alarm.decimals.toString())
        applyType(binding, alarm.dataType)
    }

    private fun collect(
        context: Context,
        binding: DialogAlarmBinding,
        base: Alarm,
        action: WriteAction,
        notify: NotifyAction,
        sound: SoundAction,
        sms: SmsAction,
        servers: List<NetworkServer>,
    ): Alarm? {
        // Errors left from the previous Save attempt are cleared first, so only the field that
        // fails this time shows a message.
        listOf(binding.layoutName, binding.layoutTag, binding.layoutSlaveId, binding.layoutAddress,
            binding.layoutBitIndex,
            binding.layoutScale, binding.layoutOffset, binding.layoutDecimals,
            binding.layoutHigh, binding.layoutLow, binding.layoutGrace, binding.layoutMessage)
            .forEach { it.error = null }

        val tagName = binding.inputTag.text?.toString()?.trim().orEmpty()
        // An empty tag is allowed; a non-empty one is rejected whenever TagName.reject returns
        // text, and that text is shown as the error.
        if (tagName.isNotEmpty()) TagName.reject(tagName)?.let {
            binding.layoutTag.error = it
            return null
        }

        val name = binding.inputName.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            binding.layoutName.error = context.getString(R.string.error_required)
            return null
        }
        if (name.length > Alarm.MAX_NAME_LENGTH) {
            binding.layoutName.error = context.getString(R.string.error_too_long, Alarm.MAX_NAME_LENGTH)
            return null
        }

        // Text that does not parse becomes null and gets the same range message as an out-of-range
        // number.
        val unitId = binding.inputSlaveId.text?.toString()?.trim()?.toIntOrNull()
        if (unitId == null || unitId !in MIN_UNIT_ID..MAX_UNIT_ID) {
            binding.layoutSlaveId.error = context.getString(R.string.error_range, MIN_UNIT_ID, MAX_UNIT_ID)
            return null
        }
        val address = binding.inputAddress.text?.toString()?.trim()?.toIntOrNull()
        // The range is inclusive, so 10000 passes and 10001 fails.
        if (address == null || address !in 0..10000) {
            binding.layoutAddress.error = context.getString(R.string.error_range, 0, 10000)
            return null
        }

        // For coil types the function picker is hidden from the saved result: the copy keeps
        // base's readFunction whatever the picker shows.
        val dataType = DataType.fromLabel(binding.inputDataType.text.toString())
        // When the type needs no bit index, the hidden field is ignored and base's value is kept.
        val bitIndex = if (dataType.needsBitIndex) {
            val bit = binding.inputBitIndex.text?.toString()?.trim()?.toIntOrNull() ?: -1
            if (bit !in MIN_BIT_INDEX..MAX_BIT_INDEX) {
                binding.layoutBitIndex.error = context.getString(R.string.error_range, MIN_BIT_INDEX, MAX_BIT_INDEX)
                return null
            }
            bit
        } else base.bitIndex

        val watch = AlarmWatch.fromLabel(binding.inputWatch.text.toString())
        // The grace period is read only for comms alarms; value alarms keep base's stored seconds
        // untouched.
        val grace = if (watch.isComms) {
            val v = binding.inputGrace.text?.toString()?.trim()?.toIntOrNull() ?: -1
            if (v !in Alarm.MIN_COMMS_GRACE_SECONDS..Alarm.MAX_COMMS_GRACE_SECONDS) {
                binding.layoutGrace.error = context.getString(R.string.error_range, Alarm.MIN_COMMS_GRACE_SECONDS, Alarm.MAX_COMMS_GRACE_SECONDS)
                return null
            }
            v
        } else base.commsGraceSeconds

        // Non-bit types read through their scale, which must be finite and non-zero.
        // Limits apply only to numeric value alarms.
        var scale = base.scaleFactor
        var offset = base.offset
        var decimals = base.decimals
        val useHigh: Boolean
        val useLow: Boolean
        var high = base.highLimit
        var low = base.lowLimit
        if (!dataType.isBit) {
            // Blank or unparseable text becomes 0.0, so it gets the zero-scale message rather than
            // a number error.
            scale = binding.inputScale.text?.toString()?.trim()?.toDoubleOrNull() ?: 0.0
            if (scale == 0.0 || scale.isInfinite() || scale.isNaN()) {
                binding.layoutScale.error = context.getString(R.string.error_scale_zero)
                return null
            }
            offset = binding.inputOffset.text?.toString()?.trim()?.toDoubleOrNull() ?: run {
                binding.layoutOffset.error = context.getString(R.string.error_number)
                return null
            }
            // -1 stands for unparseable input and falls outside 0..4, so it gets the range
            // message.
            decimals = binding.inputDecimals.text?.toString()?.trim()?.toIntOrNull() ?: -1
            if (decimals !in 0..4) {
                binding.layoutDecimals.error = context.getString(R.string.error_range, 0, 4)
                return null
            }
        }
        // Comms mode skips every limit check, even for numeric types, but scale, offset and
        // decimals were still validated above.
        if (watch.isComms) {
            // Limits are not used for comms; keep the base ones
            useHigh = base.useHigh
            useLow = base.useLow
        } else if (!dataType.isBit) {
            useHigh = binding.switchUseHigh.isChecked
            useLow = binding.switchUseLow.isChecked
            // A value alarm with both switches off could never trip, so at least one limit is
            // required.
            if (!useHigh && !useLow) {
                binding.layoutHigh.error = context.getString(R.string.error_no_limit)
                return null
            }
            if (useHigh) {
                // Only the limits that are switched on are parsed; a limit that is switched off
                // keeps base's stored value.
                high = binding.inputHigh.text?.toString()?.trim()?.toDoubleOrNull() ?: run {
                    binding.layoutHigh.error = context.getString(R.string.error_number)
                    return null
                }
            }
            if (useLow) {
                low = binding.inputLow.text?.toString()?.trim()?.toDoubleOrNull() ?: run {
                    binding.layoutLow.error = context.getString(R.string.error_number)
                    return null
                }
            }
            // Example: low 10 with high 5 fails, while equal limits pass, and a single limit is
            // never compared.
            if (useHigh && useLow && low > high) {
                binding.layoutLow.error = context.getString(R.string.error_limits_crossed)
                return null
            }
        } else {
            // Bit trigger mode instead of limits
            useHigh = false
            useLow = false
        }

        val message = binding.inputMessage.text?.toString()?.trim().orEmpty()
        // The length is checked after trimming, so surrounding spaces do not count toward the
        // limit.
        if (message.length > Alarm.MAX_MESSAGE_LENGTH) {
            binding.layoutMessage.error = context.getString(R.string.error_too_long, Alarm.MAX_MESSAGE_LENGTH)
            return null
        }

        // Fields the dialog does not expose are carried over by copy
        return base.copy(
            name = name,
            enabled = binding.switchEnabled.isChecked,
            tagName = tagName,
            serverId = servers.firstOrNull { it.name == binding.inputServer.text.toString() }?.id.orEmpty(),
            unitId = unitId,
            readFunction = if (dataType.isCoil) base.readFunction
                else ReadFunction.fromLabel(binding.inputFunction.text.toString()),
            registerAddress = address,
            dataType = dataType,
            bitIndex = bitIndex,
            decimals = decimals,
            scaleFactor = scale,
            offset = offset,
            watch = watch,
            commsGraceSeconds = grace,
            useHigh = useHigh,
            highLimit = high,
            useLow = useLow,
            lowLimit = low,
            bitTrigger = binding.inputBitTrigger.text.toString() ==
                context.getString(R.string.bit_trigger_on),
            message = message,
            action = action,
            notify = notify,
            sound = sound,
            sms = sms,
        )
    }

    /**
     * Example: 3.0 becomes "3" and 0.25 stays "0.25"; a whole value is shown without a ".0".
     */
    private fun trimNumber(value: Double): String =
        if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
}
