/*
 * Shows a dialog that edits one WriteAction and hands the result to a callback. show builds the
 * view binding, fills the server, data type and trigger dropdowns, then seeds every field through
 * fill. The tag picker can refill the address fields from a chosen tag. Saving runs collect, which
 * checks the inputs and returns null on the first error, so the dialog stays open. onSave runs
 * only when collect returns an action. The same binding is passed to each helper and holds all the
 * edit state.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.ActionTrigger
import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.RegisterCodec
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.WriteAction
import com.cynonex.modbusclient.databinding.DialogWriteActionBinding
import com.cynonex.modbusclient.project.NetworkServer

/**
 * Edits a single [WriteAction]: target server, unit, address, data type,
 * bit index, value and, when shown, its trigger.
 */
object WriteActionDialog {

    /** Seeds every field from [current]. */
    private fun fill(binding: DialogWriteActionBinding, servers: List<NetworkServer>, context: Context, current: WriteAction) {
        // Passing false for filtering stops the dropdown from opening or filtering its list while
        // it is set from code.
        binding.inputServer.setText(serverName(servers, current.serverId), false)
        binding.inputSlaveId.setText(current.unitId.toString())
        binding.inputAddress.setText(current.address.toString())
        binding.inputDataType.setText(current.dataType.label, false)
        binding.inputBitIndex.setText(current.bitIndex.toString())
        binding.inputValue.setText(current.value)
        // Runs after the type is set, so the bit index row and the value hint match the seeded
        // type.
        applyType(binding, context, current.dataType)
    }

    fun show(
        context: Context,
        current: WriteAction,
        servers: List<NetworkServer>,
        known: List<TagRef>,
        titleRes: Int,
        hintRes: Int,
        showTrigger: Boolean = false,
        onSave: (WriteAction) -> Unit,
    ) {
        val binding = DialogWriteActionBinding.inflate(LayoutInflater.from(context))
        binding.textHint.setText(hintRes)
        binding.inputServer.setSimpleItems(servers.map { it.name }.toTypedArray())
        binding.inputDataType.setSimpleItems(DataType.entries.filter { it.isPlottable }.map { it.label }.toTypedArray())

        binding.switchEnabled.isChecked = current.enabled
        // The trigger field is only shown when the caller asks for it.
        binding.layoutTrigger.visibility = if (showTrigger) View.VISIBLE else View.GONE
        binding.inputTrigger.setSimpleItems(ActionTrigger.entries.map { it.label }.toTypedArray())
        // The trigger is set here and not in fill, so refilling from the tag picker leaves the
        // chosen trigger as it is.
        binding.inputTrigger.setText(current.trigger.label, false)
        fill(binding, servers, context, current)

        // Only picking a dropdown item updates the bit index row and value hint; each pick parses
        // the label in the field again.
        binding.inputDataType.setOnItemClickListener { _, _, _, _ -> applyType(binding, context, DataType.fromLabel(binding.inputDataType.text.toString())) }

        binding.buttonPick.setOnClickListener {
            TagPicker.show(context, known, servers) { ref ->
                val widget = ref.widget
                // A picked tag replaces server, unit, address, type and bit index, but keeps the
                // enabled switch and the value already typed.
                fill(binding, servers, context, WriteAction(
                    enabled = binding.switchEnabled.isChecked,
                    serverId = widget.serverId,
                    unitId = widget.unitId,
                    address = widget.registerAddress,
                    dataType = widget.dataType,
                    bitIndex = widget.bitIndex,
                    value = binding.inputValue.text?.toString().orEmpty(),
                ))
            }
        }

        // The positive button gets a null listener here; its real handler is set once the dialog
        // is shown.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(titleRes)
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        dialog.setOnShowListener {
            // Replacing the click handler after show stops AlertDialog's automatic dismiss, so
            // invalid input keeps the dialog open with its field errors.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val action = collect(context, binding, servers, current.trigger) ?: return@setOnClickListener
                onSave(action)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * An unknown id falls back to the first server's name, and an empty list gives "". For
     * example, id "x" with servers A and B shows "A".
     */
    private fun serverName(list: List<NetworkServer>, id: String) =
        list.firstOrNull { it.id == id }?.name ?: list.firstOrNull()?.name.orEmpty()

    private fun applyType(binding: DialogWriteActionBinding, context: Context, type: DataType) {
        binding.layoutBitIndex.visibility = if (type.needsBitIndex) View.VISIBLE else View.GONE
        binding.layoutValue.hint = context.getString(if (type.isBit) R.string.label_action_bit_value else R.string.label_action_value)
    }

    private fun collect(context: Context, binding: DialogWriteActionBinding, servers: List<NetworkServer>, fallbackTrigger: ActionTrigger): WriteAction? {
        // Clears the errors from the last save attempt, so only the field that fails now shows a
        // message.
        listOf(binding.layoutSlaveId, binding.layoutAddress, binding.layoutBitIndex, binding.layoutValue).forEach { it.error = null }

        val slaveId = binding.inputSlaveId.text?.toString()?.trim()?.toIntOrNull()
        // Input is trimmed before parsing, so " 12 " is accepted, while "0", "248" or a blank
        // field show the 1–247 range error.
        if (slaveId == null || slaveId !in 1..247) {
            binding.layoutSlaveId.error = context.getString(R.string.error_range, 1, 247); return null
        }
        val address = binding.inputAddress.text?.toString()?.trim()?.toIntOrNull()
        if (address == null || address !in 0..10000) {
            binding.layoutAddress.error = context.getString(R.string.error_range, 0, 10000); return null
        }
        val dataType = DataType.fromLabel(binding.inputDataType.text.toString())
        // Types without a bit index always store 0.
        val bitIndex = if (dataType.needsBitIndex) {
            // A blank or non-numeric entry becomes -1, which fails the 0–15 check below.
            val b = binding.inputBitIndex.text?.toString()?.trim()?.toIntOrNull() ?: -1
            if (b !in 0..15) { binding.layoutBitIndex.error = context.getString(R.string.error_range, 0, 15); return null }
            b
        } else 0

        val value = binding.inputValue.text?.toString()?.trim().orEmpty()
        // The server is matched by its shown name, and the first match wins. With no match,
        // serverId is an empty string.
        val serverId = servers.firstOrNull { it.name == binding.inputServer.text.toString() }?.id ?: ""

        // A hidden trigger field keeps the trigger the action had when the dialog opened.
        val trigger = if (binding.layoutTrigger.visibility == View.VISIBLE) {
            ActionTrigger.fromLabel(binding.inputTrigger.text.toString())
        } else fallbackTrigger

        val action = WriteAction(
            enabled = binding.switchEnabled.isChecked,
            serverId = serverId,
            unitId = slaveId,
            address = address,
            dataType = dataType,
            bitIndex = bitIndex,
            value = value,
            trigger = trigger,
        )

        // An enabled action must carry a value that encodes for its data type.
        if (action.enabled) {
            // The value is test-encoded with a register count of 1, and the encoded result is
            // thrown away. Disabled actions skip this check and are saved with any value.
            val format = RegisterCodec.Format.of(action.asTarget("probe", "probe", servers.firstOrNull()?.id ?: ""))
            try {
                RegisterCodec.encode(dataType, format, value, 1)
            } catch (e: RegisterCodec.EncodeException) {
                // The codec's message is shown under the value field, and the dialog stays open.
                binding.layoutValue.error = e.message
                return null
            }
        }
        return action
    }
}
