/*
 * Builds a full-screen editor for a NetworkServer's simulated variables, working on a mutable copy
 * of the list that every listener in show shares and that only reaches the caller through onSave.
 * After any change to that list, the local refresh rebuilds all rows, so row click handlers always
 * hold current indices. Adding or editing goes through editVariable, whose validated result
 * replaces or appends an entry. Tag import goes through importTags, which turns tag poll targets
 * into variables. Save runs its checks in a fixed order, stops at the first failure, then copies
 * the server with the new settings.
 */
package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.EmulatorMotion
import com.cynonex.modbusclient.EmulatorVariable
import com.cynonex.modbusclient.EmulatorVariableValidator
import com.cynonex.modbusclient.Features
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.ReadGrouping
import com.cynonex.modbusclient.RegisterCodec
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.VariableValidation
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.databinding.DialogEmulatorBinding
import com.cynonex.modbusclient.databinding.DialogEmulatorVariableBinding
import com.cynonex.modbusclient.databinding.ItemEmulatorRowBinding
import com.cynonex.modbusclient.project.NetworkServer
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/**
 * **Full-screen** editor of the simulation: the list of variables and their values,
 * the **Test** button and the **tag import**.
 */
object EmulatorDialog {
    // Bound on the " (n)" suffixes tried for a name already taken.
    private const val SUFFIX_LIMIT = 1000

    /**
     * @param scope scope the connection test runs on.
     * @param liveEmulator device to reach for the test, or null when there is none.
     * @param running true while the simulation runs on this device, which is when a change of
     * the internal controller's memory only takes effect after a restart.
     */
    fun show(
        context: Context,
        scope: CoroutineScope,
        server: NetworkServer,
        tags: List<TagRef>,
        liveEmulator: () -> NetworkServer?,
        running: () -> Boolean = { false },
        onSave: (NetworkServer) -> Unit,
    ) {
        val binding = DialogEmulatorBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context, R.style.Theme_TikaModbusClient_FullScreen)
        dialog.setContentView(binding.root)

        // Working copy of the variables, stored when Save is tapped.
        val variables = server.variables.toMutableList()
        binding.inputPollInterval.setText(server.pollIntervalMs.toString())
        binding.inputGrouping.setSimpleItems(ReadGrouping.entries.map { it.label }.toTypedArray())
        binding.inputGrouping.setText(server.readGrouping.label, false)
        binding.groupMemory.isVisible = Features.logic
        // The switch and the unit field start from the stored unit, where 0 means memory is off,
        // so the field stays empty and hidden in that case.
        binding.switchMemory.isChecked = server.memoryUnit != 0
        binding.inputMemoryUnit.setText(if (server.memoryUnit != 0) server.memoryUnit.toString() else "")
        binding.layoutMemoryUnit.visibility = visible(server.memoryUnit != 0)

        // Unit of the internal controller's memory: 0 when turned off, null when out of range.
        fun typedMemoryUnit(): Int? {
            // With the logic feature off the memory group is hidden, so the stored unit is kept
            // whatever the switch shows. Otherwise the typed text is parsed: " 5 " gives 5, while
            // "0", "248" or "abc" give null.
            if (!Features.logic) return server.memoryUnit
            if (!binding.switchMemory.isChecked) return 0
            return binding.inputMemoryUnit.text?.toString()?.trim()?.toIntOrNull()
                ?.takeIf { it in 1..247 }
        }

        // Rebuilds every row rather than patching one, because each row's listeners capture its
        // index, and those indices are only correct until the list next changes.
        fun refresh() {
            binding.listRows.removeAllViews()
            // An out-of-range unit counts as 0 here, so no row is marked while the field holds bad
            // input.
            val unit = typedMemoryUnit() ?: 0
            variables.forEachIndexed { index, variable ->
                val row = ItemEmulatorRowBinding.inflate(
                    LayoutInflater.from(context), binding.listRows, true,
                )
                row.textName.text = variable.name
                // The internal controller's memory is marked in the address column.
                row.textAddress.text = if (unit != 0 && variable.unitId == unit) {
                    context.getString(R.string.logic_emulator_row_memory, variable.summary)
                } else {
                    variable.summary
                }
                row.textValue.text = variable.valueSummary

                // The row and its edit button open the same editor. The callback overwrites the
                // entry at the captured index and then rebuilds the list.
                row.root.setOnClickListener { editVariable(context, variable, variables, index) {
                    variables[index] = it; refresh() } }
                row.buttonEdit.setOnClickListener { editVariable(context, variable, variables, index) {
                    variables[index] = it; refresh() } }
                row.buttonDelete.setOnClickListener {
                    variables.removeAt(index)
                    refresh()
                }
            }
            binding.textEmpty.isVisible = variables.isEmpty()
            // Add and Import are disabled once the list holds 200 variables, and are enabled again
            // after a deletion brings it below.
            val atCap = variables.size >= 200
            binding.buttonAdd.isEnabled = !atCap
            binding.buttonImport.isEnabled = !atCap
            binding.textSummary.text = context.resources.getQuantityString(
                R.plurals.variable_count, variables.size, variables.size,
            )
        }

        refresh()

        // The internal controller's memory is the server's `memoryUnit` property.
        binding.switchMemory.setOnCheckedChangeListener { _, on ->
            if (on && typedMemoryUnit() == null) {
                // Turning the switch on with no usable unit fills in a proposal based on the
                // current variables, so the field is never shown empty and invalid.
                binding.inputMemoryUnit.setText(InternalMemorySetting.proposedUnit(variables).toString())
            }
            binding.layoutMemoryUnit.visibility = visible(on)
            binding.layoutMemoryUnit.error = null
            // The rows are rebuilt so the memory marks follow the switch.
            refresh()
        }
        // Each keystroke in the unit field clears its error and re-marks the rows against the
        // newly typed unit.
        binding.inputMemoryUnit.doAfterTextChanged {
            binding.layoutMemoryUnit.error = null
            refresh()
        }

        binding.buttonAdd.setOnClickListener {
            // An index of -1 marks a new variable, so the editor's duplicate check compares it
            // with every existing row.
            editVariable(context, null, variables, -1) { new -> variables.add(new); refresh() }
        }

        // Tag import: the variables take over the tags' addresses.
        binding.buttonImport.setOnClickListener {
            // A missing or invalid unit is passed as 0, so no tag is set apart for the memory.
            val unit = typedMemoryUnit() ?: 0
            val result = importTags(server.id, tags, variables, unit)
            variables.addAll(result.added)
            refresh()
            // The "nothing imported" text appears only when all three counts are zero. The memory
            // paragraph is added only when some targets went to the memory.
            val message = if (result.added.isEmpty() && result.covered == 0 && result.onMemory == 0) {
                context.getString(R.string.import_tags_none)
            } else {
                buildString {
                    append(context.getString(
                        R.string.import_tags_result, result.added.size, result.covered,
                    ))
                    if (result.onMemory != 0) append("\n\n").append(context.resources.getQuantityString(
                        R.plurals.logic_import_tags_memory, result.onMemory, result.onMemory, unit,
                    ))
                }
            }
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.action_import_tags)
                .setMessage(message)
                .setPositiveButton(R.string.action_close, null)
                .show()
        }

        // Test: connects to the device that [liveEmulator] supplies.
        binding.buttonTest.setOnClickListener {
            // The device is looked up at tap time, so the test reflects whatever the supplier
            // returns at that moment.
            val target = liveEmulator()
            if (target == null) {
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.title_emulator)
                    .setMessage(R.string.emulator_start_failed)
                    .setPositiveButton(R.string.action_close, null)
                    .show()
                return@setOnClickListener
            }
            ManagerSheets.testConnection(context, scope, target)
        }

        binding.buttonSave.setOnClickListener {
            // The variables' consistency first.
            val problem = EmulatorVariableValidator.reject(variables)
            if (problem != null) {
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.title_emulator)
                    .setMessage(problem)
                    .setPositiveButton(R.string.action_close, null)
                    .show()
                return@setOnClickListener
            }
            val pollInterval = binding.inputPollInterval.text?.toString()?.trim()?.toLongOrNull()
            // Blank or non-numeric text parses to null and fails here just as "15" or "20000"
            // would. The error text shows the range 20 to 10000.
            if (pollInterval == null || pollInterval !in 20L..10_000L) {
                binding.layoutPollInterval.error = context.getString(R.string.error_range, 20, 10_000)
                return@setOnClickListener
            }
            binding.layoutPollInterval.error = null
            val unit = typedMemoryUnit()
            if (unit == null) {
                binding.layoutMemoryUnit.error = context.getString(R.string.error_range, 1, 247)
                return@setOnClickListener
            }
            // Variables that the chosen memory would take over prevent saving.
            val moving = InternalMemorySetting.moving(variables, unit)
            if (moving.isNotEmpty()) {
                // The count of affected variables selects the plural form, and the unit and their
                // comma-joined names fill the message.
                MaterialAlertDialogBuilder(context).setTitle(R.string.title_emulator).setMessage(
                    context.resources.getQuantityString(
                        R.plurals.logic_emulator_memory_moving, moving.size, unit,
                        moving.joinToString(", ") { it.name },
                    ),
                ).setPositiveButton(R.string.action_close, null).show()
                return@setOnClickListener
            }
            // Fields not listed keep the server's values. toList takes a snapshot, so later edits
            // to the working list cannot reach the saved server.
            val saved = server.copy(
                pollIntervalMs = pollInterval,
                readGrouping = ReadGrouping.fromLabel(binding.inputGrouping.text.toString()),
                variables = variables.toList(),
                memoryUnit = unit,
            )
            // onSave receives the new server before the dialog closes.
            onSave(saved)
            dialog.dismiss()
            // Simulation running: the memory change takes effect only at the next run.
            if (running() && InternalMemorySetting.changesAtNextRun(server, saved)) {
                MaterialAlertDialogBuilder(context).setTitle(R.string.title_emulator)
                    .setMessage(R.string.logic_emulator_memory_next_run)
                    .setPositiveButton(R.string.action_close, null).show()
            }
        }
        // Back closes without calling onSave, so all edits in the working copy are dropped.
        binding.buttonBack.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Result of a tag import: the variables **added**, the number of tags **covered** (not
     * taken over because validation against the existing variables refused them) and the
     * number of tags aimed at the internal controller's memory.
     */
    internal data class TagImport(
        val added: List<EmulatorVariable>,
        val covered: Int,
        val onMemory: Int = 0,
    )

    /**
     * @param memoryUnit unit of the internal controller's memory, or 0.
     * Tags aimed at it create no variable: they are only counted.
     */
    internal fun importTags(
        serverId: String,
        tags: List<TagRef>,
        existing: List<EmulatorVariable>,
        memoryUnit: Int = 0,
    ): TagImport {
        val added = mutableListOf<EmulatorVariable>()
        /**
         * Starts from the existing variables and grows with each accepted import, so later tags
         * are also checked against variables imported earlier in the same pass.
         */
        val taken = existing.toMutableList()
        /**
         * Definition-only widgets contribute themselves, and other widgets contribute their poll
         * targets. Only targets on this server that have an address are kept.
         */
        val sources = tags
            .flatMap { ref ->
                if (ref.widget.kind.isDefinitionOnly) listOf(ref.widget) else ref.widget.pollTargets()
            }
            .filter { it.serverId == serverId && it.hasAddress }
        // Targets in the internal controller's memory are set apart.
        val (toMemory, toNetwork) = sources.partition {
            // A memoryUnit of 0 sets nothing apart, so every target goes to the network list.
            memoryUnit != 0 && it.unitId == memoryUnit
        }
        var covered = 0
        for (widget in toNetwork) {
            val variable = EmulatorVariable(
                name = nameFor(widget.tag, taken),
                unitId = widget.unitId,
                dataType = widget.dataType,
                address = widget.registerAddress,
                bitIndex = widget.bitIndex,
                textLengthRegisters = widget.textLengthRegisters,
                initialValue = seedFor(widget),
            )
            // An invalid variable is never added: it is counted as covered.
            if (EmulatorVariableValidator.reject(taken + variable) != null) {
                covered++
                continue
            }
            taken += variable // avoids two variables on the same bit or the same range
            added += variable
        }
        /**
         * onMemory counts targets, not distinct tags, because one tag can yield several poll
         * targets.
         */
        return TagImport(added = added, covered = covered, onMemory = toMemory.size)
    }

    private fun nameFor(tag: String, taken: List<EmulatorVariable>): String {
        // The tag is trimmed and cut to 32 characters, and an empty result becomes "Variable".
        // Names are compared ignoring case.
        val base = tag.trim().take(32).ifEmpty { "Variable" }
        if (taken.none { it.name.equals(base, true) }) return base
        // Same names: a " (n)" suffix, all within 32 characters.
        var n = 2
        while (n < SUFFIX_LIMIT) {
            // The base is shortened to leave room for the suffix. A 32-character base with n = 2
            // keeps 28 characters plus " (2)", and "Pump" taken as "PUMP" gives "Pump (2)".
            val candidate = base.take(32 - " ($n)".length) + " ($n)"
            if (taken.none { it.name.equals(candidate, true) }) return candidate
            n++
        }
        // If suffixes 2 through 999 are all taken, the plain base is returned.
        return base
    }

    private fun seedFor(widget: WidgetConfig): String {
        if (widget.dataType == DataType.TEXT_ASCII) return "HMI"
        // Bits, unscaled widgets and non-numeric types all start at "0". Only scaled numeric
        // widgets get a computed seed.
        if (widget.dataType.isBit || !widget.kind.isScaled || !RegisterCodec.isNumeric(widget.dataType)) return "0"
        // Middle of the scale, brought back to a raw value.
        val raw = ((widget.scaleMin + widget.scaleMax) / 2.0 - widget.offset) /
            if (widget.scaleFactor == 0.0) 1.0 else widget.scaleFactor
        // Float types keep their fraction, so 12.50 becomes "12.5". Other types are rounded, so
        // 2.5 becomes "3".
        return when (widget.dataType) {
            DataType.FLOAT,
            DataType.FLOAT_SWAPPED ->
                BigDecimal.valueOf(raw).stripTrailingZeros().toPlainString()
            else -> Math.round(raw).toString()
        }
    }

    /** [existing] null = adding a new variable; otherwise editing [index]. */
    private fun editVariable(
        context: Context,
        existing: EmulatorVariable?,
        rows: List<EmulatorVariable>,
        index: Int,
        onDone: (EmulatorVariable) -> Unit,
    ) {
        val binding = DialogEmulatorVariableBinding.inflate(LayoutInflater.from(context))
        // A new variable starts at the first address after the highest non-coil range and takes
        // EmulatorVariable's defaults for everything else.
        val working = existing ?: EmulatorVariable(
            name = "",
            address = nextFreeAddress(rows),
        )
        // NONE is left out, so it can never be chosen as a type.
        val types = DataType.entries.filter { it != DataType.NONE }

        // The fields are filled as they are; the input is validated only on save.
        binding.inputName.setText(working.name)
        binding.inputUnitId.setText(working.unitId.toString())
        binding.inputAddress.setText(working.address.toString())
        binding.inputBitIndex.setText(working.bitIndex.toString())
        binding.inputTextLength.setText(working.textLengthRegisters.toString())
        binding.inputValue.setText(working.initialValue)
        binding.inputMin.setText(formatNumber(working.motionMin))
        binding.inputMax.setText(formatNumber(working.motionMax))
        binding.inputPeriod.setText(working.motionPeriodMs.toString())

        binding.inputDataType.setSimpleItems(types.map(DataType::label).toTypedArray())
        binding.inputDataType.setText(working.dataType.label, false)

        // The motions offered depend on the **type**: the selection is kept if it still exists
        // for this type, otherwise STATIC.
        fun fillMotions(current: EmulatorMotion) {
            val options = EmulatorMotion.forType(currentType(binding))
            binding.inputMotion.setSimpleItems(options.map { it.label }.toTypedArray())
            binding.inputMotion.setText(
                (if (current in options) current else EmulatorMotion.STATIC).label, false,
            )
        }
        fillMotions(working.motion)
        refresh(binding)

        // Changing the type can remove the current motion from the offered list, so motions are
        // refilled before visibility is recomputed.
        binding.inputDataType.setOnItemClickListener { _, _, _, _ ->
            // Keep the motion if it still exists for this type, else fall back to static.
            fillMotions(currentMotion(binding))
            refresh(binding)
        }
        binding.inputMotion.setOnItemClickListener { _, _, _, _ -> refresh(binding) }

        // Maps each validation field to its input layout, so a rejection can be shown on the
        // matching input.
        val layouts = mapOf(
            VariableValidation.Field.NAME to binding.layoutName,
            VariableValidation.Field.UNIT_ID to binding.layoutUnitId,
            VariableValidation.Field.ADDRESS to binding.layoutAddress,
            VariableValidation.Field.BIT_INDEX to binding.layoutBitIndex,
            VariableValidation.Field.TEXT_LENGTH to binding.layoutTextLength,
            VariableValidation.Field.VALUE to binding.layoutValue,
            VariableValidation.Field.MIN to binding.layoutMin,
            VariableValidation.Field.MAX to binding.layoutMax,
            VariableValidation.Field.PERIOD to binding.layoutPeriod,
        )

        // The positive button gets no handler here. Its real handler is attached once the dialog
        // shows, so that invalid input keeps the dialog open instead of closing it automatically.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(
                if (existing == null) R.string.action_add_variable else R.string.title_edit_variable,
            )
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                layouts.values.forEach { it.error = null }
                // Only the type is taken from the draft. The other fields travel as raw text and
                // are parsed by the validator.
                val draft = working.copy(dataType = currentType(binding))
                when (val result = EmulatorVariableValidator.validate(
                    draft,
                    binding.inputName.text?.toString().orEmpty(),
                    binding.inputUnitId.text?.toString().orEmpty(),
                    binding.inputAddress.text?.toString().orEmpty(),
                    binding.inputBitIndex.text?.toString().orEmpty(),
                    binding.inputTextLength.text?.toString().orEmpty(),
                    binding.inputValue.text?.toString().orEmpty(),
                    currentMotion(binding),
                    binding.inputMin.text?.toString().orEmpty(),
                    binding.inputMax.text?.toString().orEmpty(),
                    binding.inputPeriod.text?.toString().orEmpty(),
                    rows.filterIndexed { i, _ -> i != index },
                )) {
                    is VariableValidation.Invalid ->
                        layouts[result.field]?.apply {
                            // The message goes on the failing field, which also takes focus. A
                            // field missing from the map shows no error, but the dialog stays
                            // open.
                            error = result.message
                            requestFocus()
                        }
                    is VariableValidation.Valid -> {
                        onDone(result.variable)
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Type and motion are recovered from the labels shown in the dropdowns, so they follow
     * whatever the user last picked.
     */
    private fun currentType(binding: DialogEmulatorVariableBinding): DataType =
        DataType.fromLabel(binding.inputDataType.text.toString())

    private fun currentMotion(binding: DialogEmulatorVariableBinding): EmulatorMotion =
        EmulatorMotion.fromLabel(binding.inputMotion.text.toString())

    private fun refresh(binding: DialogEmulatorVariableBinding) {
        val type = currentType(binding)
        val motion = currentMotion(binding)
        // Bit index and text length appear only for types that need them. GONE frees their space,
        // so the form does not leave gaps.
        binding.layoutBitIndex.visibility = visible(type.needsBitIndex)
        binding.layoutTextLength.visibility = visible(type.isVariableLength)
        // By motion: the initial value serves only a static one; the bounds serve every motion
        // but TOGGLE; the period every motion.
        binding.layoutValue.visibility = visible(!motion.moves)
        binding.groupBounds.visibility = visible(motion.moves && motion != EmulatorMotion.TOGGLE)
        binding.layoutPeriod.visibility = visible(motion.moves)
        binding.textHint.setText(
            if (motion.moves) R.string.hint_variable_motion else R.string.hint_variable_static,
        )
    }

    private fun nextFreeAddress(rows: List<EmulatorVariable>): Int {
        // Coils are ignored when finding the last address. An empty list gives -1, so the first
        // variable starts at 0, and a last range ending at 109 gives 110.
        val last = rows.filter { !it.isCoil }.maxOfOrNull { it.endAddress } ?: -1
        // The result is capped at 0xFFFF, so a range ending at 65535 proposes 65535 again.
        return ((last + 1).coerceAtMost(0xFFFF))
    }

    /**
     * Removes trailing zeros and avoids exponent notation: 10.0 gives "10" and 1.50 gives "1.5".
     */
    private fun formatNumber(value: Double): String =
        BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    private fun visible(shown: Boolean): Int = if (shown) View.VISIBLE else View.GONE
}
