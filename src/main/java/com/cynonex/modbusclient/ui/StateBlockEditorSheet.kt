/*
 * Shows a bottom sheet that edits a stateful logic block, such as a timer, counter, hysteresis or
 * latch, on a working copy, and passes the edited copy to onSave only after the save checks pass.
 * Picker choices live in local variables, and numeric settings live in Field objects that keep
 * typed text beside their value. Inputs go through InputRows and THEN/ELSE actions through
 * ActionLists. Three lateinit lambdas (current, refreshIssues, rebuild) are declared first so that
 * helpers built earlier can call them, and all three are assigned before the first drawManual,
 * drawValueOutput and rebuild at the end. Each rebuild redraws the rows and kind-specific groups
 * and then calls refreshIssues, which builds current() and routes each issue to the view for its
 * part.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.RuleText
import com.cynonex.modbusclient.databinding.ItemLogicInputBinding
import com.cynonex.modbusclient.databinding.ItemLogicValueBinding
import com.cynonex.modbusclient.databinding.SheetStateBlockBinding
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.BlockKind
import com.cynonex.modbusclient.logic.Branch
import com.cynonex.modbusclient.logic.CounterSpec
import com.cynonex.modbusclient.logic.HysteresisDirection
import com.cynonex.modbusclient.logic.HysteresisSpec
import com.cynonex.modbusclient.logic.InputRole
import com.cynonex.modbusclient.logic.IssuePart
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicCompiler
import com.cynonex.modbusclient.logic.LogicInput
import com.cynonex.modbusclient.logic.LogicOutput
import com.cynonex.modbusclient.logic.LogicValue
import com.cynonex.modbusclient.logic.NoDataPolicy
import com.cynonex.modbusclient.logic.TimerSpec
import com.cynonex.modbusclient.logic.TimerType

/**
 * The editor for timers, counters, hysteresis and the latch.
 */
object StateBlockEditorSheet {

    /**
     * [original] must be a stateful block; [onSave] receives the changed copy.
     */
    fun show(
        context: Context,
        env: BlockEditorSheet.Env,
        original: LogicBlock,
        onSave: (LogicBlock) -> Unit,
    ) {
        // Fails with IllegalArgumentException before any view is inflated, so the sheet never
        // opens for a block that is not stateful.
        require(original.isStateful) { "not a stateful block: ${original.kind}" }
        val binding = SheetStateBlockBinding.inflate(LayoutInflater.from(context))
        // The dialog is only created here; it is shown at the very end, after every listener is
        // set and the first draw is done.
        val dialog = ManagerSheets.expandedSheet(context, binding.root)

        // These are lateinit locals so that callbacks created below can capture them before they
        // are assigned; reading one before its assignment throws
        // UninitializedPropertyAccessException.
        lateinit var refreshIssues: () -> Unit
        lateinit var rebuild: () -> Unit
        lateinit var current: () -> LogicBlock

        // Any change made through the shared field helpers re-runs the issue check.
        val fields = LogicFields(context, env) { refreshIssues() }

        // All later reads and copies start from this derived block, not from original, so original
        // itself is never changed.
        val block = original.withActionLists(env.logicTags)
        // The kind stays fixed for the life of the sheet, because no picker here changes it.
        val kind = block.kind

        // Everything the pickers and text boxes touch lives here.
        var timerType = block.timer.type
        // These variables are changed by the pickers and read by current() when the block is
        // assembled.
        var direction = block.hysteresis.direction
        var noData = block.noData
        var valueTagId = block.valueTagId
        // The manual tag is written back for every kind, while valueTagId is written back only
        // when the block has a value output.
        var manualTagId = block.manualTagId

        // A number field keeps the typed text beside its value; the value may
        // also come from a tag.
        class Field(var value: LogicValue) {
            /**
             * The text starts from the constant even when the value comes from a tag, so switching
             * back to a constant shows the earlier number.
             */
            var text: String = LogicCompiler.plain(value.constant)

            /**
             * A tag-backed value keeps only the tag id. A constant is taken from the parsed text,
             * or the previous constant if the text does not parse; for example, text "abc" with
             * constant 5.0 gives 5.0.
             */
            fun stored(): LogicValue =
                if (value.fromTag) LogicValue(fromTag = true, tagId = value.tagId)
                else LogicValue(constant = BlockEditorSheet.parseNumber(text) ?: value.constant)
        }

        // Fields exist for every kind, but only those matching kind are bound in rebuild and
        // written in current().
        val time1 = Field(block.timer.time1)
        val time2 = Field(block.timer.time2)
        val preset = Field(block.counter.preset)
        val high = Field(block.hysteresis.high)
        val low = Field(block.hysteresis.low)

        // One row per role, or more if the block already has more inputs.
        val values = List(maxOf(kind.roles.size, block.inputs.size)) { index ->
            block.inputs.getOrNull(index) ?: LogicInput()
        }
        // There is one row per role, or more if the block already holds extra inputs: 2 roles and
        // 3 stored inputs give 3 rows. The index of the VALUE role is -1 when the kind has none,
        // so the predicate then matches no row.
        val valueRole = kind.roles.indexOf(InputRole.VALUE)
        val inputRows = InputRows(context, fields, values, { rebuild() }) { it == valueRole }

        // ActionLists gets current as a lambda, so it always reads the live state rather than a
        // snapshot.
        val lists = ActionLists(
            context, fields, block.thenActions, block.elseActions,
            { current() },
        ) { rebuild() }

        binding.inputName.setText(block.name)
        // Zero is shown as an empty box, and refreshSeconds reads an empty box back as 0.
        binding.inputRefresh.setText(if (block.refreshSeconds == 0) "" else block.refreshSeconds.toString())
        binding.textKind.setText(kind.label)

        // The refresh interval only counts when the actions write.
        fun refreshSeconds(): Int {
            // Without a write action the interval is 0, whatever the box holds.
            if (!lists.writes()) return 0
            // Text that does not parse gives 0, and values are clamped: "5000" becomes 3600 and
            // "-3" becomes 0. Save rejects such text before onSave, so the clamp only affects the
            // live issue check.
            return binding.inputRefresh.text?.toString()?.trim()?.toIntOrNull()?.coerceIn(0, 3600) ?: 0
        }

        // Current values from the fields; the block stays untouched until save.
        // The direction only matters at hysteresis - otherwise keep the stored one.
        current = {
            block.copy(
                name = binding.inputName.text?.toString()?.trim().orEmpty(),
                inputs = inputRows.current(),
                output = LogicOutput(),
                noData = noData,
                actions = lists.actions(refreshSeconds()),
                timer = if (kind == BlockKind.TIMER) TimerSpec(timerType, time1.stored(), time2.stored())
                else block.timer,
                counter = if (kind == BlockKind.COUNTER) CounterSpec(preset.stored()) else block.counter,
                hysteresis = if (kind == BlockKind.HYSTERESIS) HysteresisSpec(direction, high.stored(), low.stored())
                else block.hysteresis,
                valueTagId = if (block.hasValueOutput) valueTagId else block.valueTagId,
                manualTagId = manualTagId,
            )
        }

        // Issues go under the field they belong to; the rest goes to the bottom line.
        refreshIssues = {
            val state = current()
            val issues = env.issuesFor(state)
            binding.symbol.label = RuleText.symbolOf(state)
            binding.symbol.inputCount = RuleText.rolesOf(state).size.coerceAtLeast(1)
            val editorIssues = inputRows.showIssues(issues)
            lists.showIssues(issues, binding.textThenError, binding.textElseError)
            val slots = linkedMapOf<IssuePart, TextView>()
            if (kind == BlockKind.TIMER) {
                // The TIME2 slot exists only when the timer type uses a second time, so a TIME2
                // issue for a hidden field ends up in the leftovers on the bottom line.
                slots[IssuePart.TIME1] = binding.textTime1Error
                if (timerType.usesTime2) slots[IssuePart.TIME2] = binding.textTime2Error
            }
            if (kind == BlockKind.COUNTER) slots[IssuePart.PRESET] = binding.textPresetError
            if (kind == BlockKind.HYSTERESIS) {
                slots[IssuePart.HIGH] = binding.textHighError
                slots[IssuePart.LOW] = binding.textLowError
            }
            if (block.hasValueOutput) {
                // Without a value output, VALUE_OUTPUT issues are not routed here and fall into
                // the leftovers.
                slots[IssuePart.VALUE_OUTPUT] = binding.textValueOutputError
            }
            slots[IssuePart.MODE] = binding.manual.textManualError
            slots.forEach { (part, view) ->
                fields.showIssues(
                    view,
                    issues.filter { it.part == part },
                )
            }
            // IN/THEN/ELSE each show their own issues
            val routedParts = slots.keys + setOf(IssuePart.INPUT, IssuePart.THEN_ACTION, IssuePart.ELSE_ACTION)
            val leftovers = issues.filter { it.part !in routedParts } + editorIssues
            fields.showIssues(binding.textIssues, leftovers, true)
        }

        // This is a lighter snapshot than current(): only the live inputs and the chosen timer
        // type differ from block, and nothing is parsed. Rebuild uses it to decide which role rows
        // to draw.
        fun shown(): LogicBlock =
            block.copy(inputs = inputRows.inputs.toList(), timer = block.timer.copy(type = timerType))

        // The text callback only stores what is typed. On a source change, a null tag returns to a
        // constant parsed from the text, falling back to the old constant; choosing a tag keeps
        // the constant so it comes back later.
        fun bindField(row: ItemLogicValueBinding, label: Int, field: Field) {
            fields.bindValue(row, context.getString(label), field.value, field.text, { field.text = it }) { tagId ->
                field.value =
                    if (tagId == null) LogicValue(constant = BlockEditorSheet.parseNumber(field.text) ?: field.value.constant)
                    else LogicValue(fromTag = true, constant = field.value.constant, tagId = tagId)
                // A full rebuild is needed because the row changes between a number box and a tag
                // button.
                rebuild()
            }
        }

        // After each pick the manual section re-binds itself to show the new tag, then re-checks
        // issues, without a full rebuild.
        fun drawManual() {
            fields.bindManual(binding.manual, manualTagId) { tagId ->
                manualTagId = tagId
                drawManual()
                refreshIssues()
            }
        }

        fun drawValueOutput() {
            // For blocks without a value output the group is hidden and the button is left
            // untouched.
            binding.groupValueOutput.visibility = if (block.hasValueOutput) View.VISIBLE else View.GONE
            if (!block.hasValueOutput) return
            binding.textValueSection.setText(
                if (kind == BlockKind.TIMER) R.string.logic_section_timer_value
                else R.string.logic_section_count_value
            )
            // An empty id means no output; this is the same value the "none" choice stores.
            if (valueTagId.isEmpty()) {
                fields.paintSource(binding.buttonValueOutput, context.getString(R.string.logic_value_output_none), false)
            } else {
                fields.paintTag(binding.buttonValueOutput, valueTagId) {
                    context.getString(R.string.block_output_to, it)
                }
            }
        }

        // --- Pickers -----------------------------------------------------------

        // The value output goes to a numeric tag or nowhere
        binding.buttonValueOutput.setOnClickListener {
            // The `which == 0` check below relies on this order: index 0 picks a tag, index 1
            // clears it.
            val options = arrayOf<CharSequence>(
                context.getString(R.string.action_output_tag),
                context.getString(R.string.action_output_none),
            )
            MaterialAlertDialogBuilder(context)
                .setTitle(
                    if (kind == BlockKind.TIMER) R.string.logic_section_timer_value
                    else R.string.logic_section_count_value
                )
                .setItems(options) { _, which ->
                    if (which == 0) {
                        // Only writable numeric tags are offered for the value output.
                        TagListSheet.show(
                            context, fields.writableNumeric, env.servers,
                            R.string.title_pick_output_tag, R.string.logic_hint_pick_value_output,
                            R.string.logic_pick_value_output_empty,
                        ) { tag ->
                            valueTagId = tag.widget.id
                            drawValueOutput()
                            refreshIssues()
                        }
                    } else {
                        // Clearing stores the empty id, which drawValueOutput shows as "none".
                        valueTagId = ""
                        drawValueOutput()
                        refreshIssues()
                    }
                }
                .show()
        }

        // Both branches at once: switch on in THEN, off in ELSE
        binding.buttonAddPair.setOnClickListener {
            // The same tag gets a write of 1.0 in THEN and 0.0 in ELSE. The button group is
            // visible only while both lists are empty.
            TagListSheet.show(
                context, fields.writable, env.servers,
                R.string.logic_title_pick_pair, R.string.logic_hint_pick_pair,
                R.string.pick_output_tag_empty,
            ) { tag ->
                lists.of(Branch.THEN).add(
                    LogicAction(ActionKind.WRITE, tag.widget.id, LogicValue(constant = 1.0))
                )
                // The ELSE write reuses the same tag id as the THEN write, so the pair always
                // targets one tag.
                lists.of(Branch.ELSE).add(
                    LogicAction(ActionKind.WRITE, tag.widget.id, LogicValue(constant = 0.0))
                )
                // A rebuild redraws both lists and hides the pair button now that they are no
                // longer empty.
                rebuild()
            }
        }

        // --- Rendering ---------------------------------------------------------

        rebuild = {
            val shown = shown()

            binding.listInputs.removeAllViews()
            inputRows.clearRows()
            RuleText.rolesOf(shown).forEach { role ->
                val index = kind.roles.indexOf(role)
                // The index is the role's position in kind.roles, and it selects the input row;
                // the list was emptied above, so each rebuild inflates fresh rows.
                val optional = RuleText.isOptional(kind, role)
                val row = ItemLogicInputBinding.inflate(LayoutInflater.from(context), binding.listInputs, true)
                val label =
                    if (optional) context.getString(R.string.logic_label_role_optional, role.label) else role.label
                // An optional input that is set can be removed again
                val remove: (() -> Unit)? =
                    if (optional && inputRows.inputs[index].isSet) {
                        { inputRows.clear(index); rebuild() }
                    } else null
                // The remove callback is null unless the role is optional and already set, so a
                // required input cannot be cleared from here.
                inputRows.draw(index, row, label, remove, optional)
            }

            binding.groupTimer.visibility = if (kind == BlockKind.TIMER) View.VISIBLE else View.GONE
            binding.groupTimes.visibility = if (kind == BlockKind.TIMER) View.VISIBLE else View.GONE
            binding.layoutDirection.visibility = if (kind == BlockKind.HYSTERESIS) View.VISIBLE else View.GONE
            binding.groupPreset.visibility = if (kind == BlockKind.COUNTER) View.VISIBLE else View.GONE
            binding.groupLimits.visibility = if (kind == BlockKind.HYSTERESIS) View.VISIBLE else View.GONE

            when (kind) {
                // The diagram follows the selected timer type on every rebuild.
                BlockKind.TIMER -> {
                    binding.diagram.type = timerType
                    bindField(binding.valueTime1, R.string.logic_label_time1, time1)
                    // Types without a second time hide and skip the time2 row, but its Field keeps
                    // the last text and value.
                    binding.groupTime2.visibility = if (timerType.usesTime2) View.VISIBLE else View.GONE
                    if (timerType.usesTime2) {
                        bindField(binding.valueTime2, R.string.logic_label_time2, time2)
                    }
                }
                // The counter binds only the preset; its error slot is PRESET in refreshIssues.
                BlockKind.COUNTER -> bindField(binding.valuePreset, R.string.logic_label_preset, preset)
                BlockKind.HYSTERESIS -> {
                    bindField(binding.valueHigh, R.string.logic_label_high, high)
                    bindField(binding.valueLow, R.string.logic_label_low, low)
                }
                else -> {}
            }

            binding.textMeaning.setText(meaning(context, kind, timerType, direction))
            // The diagram is described by the meaning text
            binding.diagram.contentDescription = binding.textMeaning.text

            lists.draw(Branch.THEN, binding.listThen, binding.buttonAddThen)
            lists.draw(Branch.ELSE, binding.listElse, binding.buttonAddElse)
            binding.groupPair.visibility = if (lists.isEmpty()) View.VISIBLE else View.GONE
            // The refresh interval is shown only with a write action
            binding.layoutRefresh.visibility = if (lists.writes()) View.VISIBLE else View.GONE
            if (!lists.writes()) binding.layoutRefresh.error = null

            refreshIssues()
        }

        // --- Pickers and choices -----------------------------------------------

        binding.inputTimerType.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, TimerType.entries.map { it.label })
        )
        // Passing false sets the text without filtering the dropdown, so all entries stay listed.
        binding.inputTimerType.setText(timerType.label, false)
        // pos indexes TimerType.entries directly, which works because the adapter was built from
        // the same list in the same order.
        binding.inputTimerType.setOnItemClickListener { _, _, pos, _ ->
            timerType = TimerType.entries[pos]
            rebuild()
        }

        binding.inputDirection.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, HysteresisDirection.entries.map { it.label })
        )
        binding.inputDirection.setText(direction.label, false)
        binding.inputDirection.setOnItemClickListener { _, _, pos, _ ->
            direction = HysteresisDirection.entries[pos]
            rebuild()
        }

        binding.inputNoData.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, NoDataPolicy.entries.map { it.label })
        )
        binding.inputNoData.setText(noData.label, false)
        // The no-data choice changes no layout, so only the issues are re-checked instead of a
        // rebuild.
        binding.inputNoData.setOnItemClickListener { _, _, pos, _ ->
            noData = NoDataPolicy.entries[pos]
            refreshIssues()
        }

        // Clear the error as soon as the text changes
        fields.watch(binding.inputName) { binding.layoutName.error = null }
        // Typing clears an earlier range error on the refresh box.
        fields.watch(binding.inputRefresh) { binding.layoutRefresh.error = null }

        // --- Save --------------------------------------------------------------

        binding.buttonSave.setOnClickListener {
            // Only the name error is cleared here; the checks below set fresh errors where they
            // fail.
            binding.layoutName.error = null
            // Every check runs and sets blocked, so all errors show at once rather than stopping
            // at the first.
            var blocked = false

            // A constant must be a number; times must not be negative
            fun check(row: ItemLogicValueBinding, field: Field, nonNegative: Boolean) {
                // Tag-backed values are not checked here.
                if (field.value.fromTag) return
                val number = BlockEditorSheet.parseNumber(field.text)
                // In this when, else returns from check alone. For example, "-2" is rejected as a
                // time but passes as a preset or a limit.
                val error = when {
                    number == null -> context.getString(R.string.error_number)
                    nonNegative && number < 0.0 -> context.getString(R.string.logic_error_time_negative)
                    else -> return
                }
                row.layoutValue.error = error
                blocked = true
            }

            val name = binding.inputName.text?.toString()?.trim().orEmpty()
            // The length is measured after trimming, so spaces at the ends do not count toward 32.
            if (name.length > LOGIC_BLOCK_NAME_MAX) {
                binding.layoutName.error = context.getString(R.string.error_too_long, LOGIC_BLOCK_NAME_MAX)
                blocked = true
            }

            // InputRows checks its own constants and marks its rows itself.
            if (!inputRows.checkNumbers()) blocked = true
            when (kind) {
                BlockKind.TIMER -> {
                    check(binding.valueTime1, time1, true)
                    if (timerType.usesTime2) check(binding.valueTime2, time2, true)
                }
                BlockKind.COUNTER -> check(binding.valuePreset, preset, false)
                BlockKind.HYSTERESIS -> {
                    check(binding.valueHigh, high, false)
                    check(binding.valueLow, low, false)
                }
                else -> {}
            }

            // An empty box is accepted and saved as 0 by refreshSeconds, while "4000" or "abc" is
            // rejected. The box is checked only when some action writes.
            val refresh = binding.inputRefresh.text?.toString()?.trim().orEmpty()
            if (lists.writes() && refresh.isNotEmpty()) {
                val seconds = refresh.toIntOrNull()
                if (seconds == null || seconds !in 0..3600) {
                    binding.layoutRefresh.error = context.getString(R.string.error_range, 0, 3600)
                    blocked = true
                }
            }

            // On any failure the sheet stays open with its errors shown.
            if (blocked) return@setOnClickListener
            // The saved block is built fresh by current() from the present state of every field.
            onSave(current())
            dialog.dismiss()
        }
        binding.buttonCancel.setOnClickListener { dialog.dismiss() }

        // These first draws may only run here, after current, refreshIssues and rebuild have all
        // been assigned.
        drawManual()
        drawValueOutput()
        rebuild()
        dialog.show()
    }

    /**
     * This limit applies to the trimmed name at save.
     */
    private const val LOGIC_BLOCK_NAME_MAX = 32

    /** Describes in one plain sentence what the block does. */
    fun meaning(
        context: Context,
        kind: BlockKind,
        type: TimerType,
        direction: HysteresisDirection,
    ): String = when (kind) {
        // The when over TimerType has no else branch, so adding a timer type will not compile
        // until it has a sentence here.
        BlockKind.TIMER -> context.getString(
            when (type) {
                TimerType.ON_DELAY -> R.string.logic_meaning_on_delay
                TimerType.ON_OFF_DELAY -> R.string.logic_meaning_on_off_delay
                TimerType.TIME_COUNTER -> R.string.logic_meaning_time_counter
                TimerType.ON_PULSE -> R.string.logic_meaning_on_pulse
                TimerType.ON_PULSE_INDEPENDENT -> R.string.logic_meaning_on_pulse_independent
                TimerType.OFF_DELAY -> R.string.logic_meaning_off_delay
                TimerType.OFF_PULSE -> R.string.logic_meaning_off_pulse
                TimerType.ON_PULSE_MIN -> R.string.logic_meaning_on_pulse_min
                TimerType.ON_OFF_PULSE -> R.string.logic_meaning_on_off_pulse
                TimerType.PULSE1 -> R.string.logic_meaning_pulse1
                TimerType.PULSE2 -> R.string.logic_meaning_pulse2
            }
        )
        BlockKind.COUNTER -> context.getString(R.string.logic_meaning_counter)
        // Every direction other than ABOVE gets the "below" sentence.
        BlockKind.HYSTERESIS -> context.getString(
            if (direction == HysteresisDirection.ABOVE) R.string.logic_meaning_hysteresis_above
            else R.string.logic_meaning_hysteresis_below
        )
        BlockKind.LATCH -> context.getString(R.string.logic_meaning_latch)
        // LOGIC and MATH blocks get an empty sentence.
        BlockKind.LOGIC, BlockKind.MATH -> ""
    }
}
