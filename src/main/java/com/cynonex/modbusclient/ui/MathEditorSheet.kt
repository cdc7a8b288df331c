/*
 * Builds a bottom sheet that edits a math logic block: its name, formula, operand sources, output
 * tag, fallback value and refresh interval. The formula text decides which operand rows appear,
 * InputRows keeps the source chosen for each slot, and assemble() merges all fields into a copy of
 * the block. Each edit schedules a debounced issue check of that copy, and Save validates the text
 * fields before handing the assembled block to the callback.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.databinding.ItemLogicInputBinding
import com.cynonex.modbusclient.databinding.SheetMathBlockBinding
import com.cynonex.modbusclient.logic.Formula
import com.cynonex.modbusclient.logic.FormulaFunction
import com.cynonex.modbusclient.logic.FormulaParse
import com.cynonex.modbusclient.logic.InputSource
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicCompiler
import com.cynonex.modbusclient.logic.LogicInput
import com.cynonex.modbusclient.logic.MathPolicy
import com.cynonex.modbusclient.logic.MathSpec

object MathEditorSheet {

    /**
     * Opens the math edit sheet for [block]. On a valid result the edited block is
     * handed to [onSave] and the sheet closes.
     */
    fun show(
        context: Context,
        env: BlockEditorSheet.Env,
        block: LogicBlock,
        onSave: (LogicBlock) -> Unit
    ) {
        val dialog = BottomSheetDialog(context)
        val binding = SheetMathBlockBinding.inflate(LayoutInflater.from(context))
        dialog.setContentView(binding.root)

        // These are declared early because the callbacks given to LogicFields and InputRows below
        // must reach them; both are assigned before the dialog is shown.
        lateinit var scheduleIssues: () -> Unit
        lateinit var drawInputs: () -> Unit
        val fields = LogicFields(context, env) { scheduleIssues() }

        val spec = block.math
        // The formula has up to 8 operand slots (A to H); only the ones it references
        // are displayed. Slots are kept by index so switching formulas keeps a choice.
        // InputRows holds them and picks their sources.
        val inputRows = InputRows(context, fields, List(MathSpec.MAX_VARIABLES) { block.inputs.getOrNull(it) ?: LogicInput() }, {
            drawInputs()
            scheduleIssues()
        })
        // This is the same list InputRows updates when a source is picked, so drawInputs and
        // assemble read the current choices directly.
        val slots: MutableList<LogicInput> = inputRows.inputs
        val rows = mutableListOf<Pair<Int, ItemLogicInputBinding>>()
        // Holds the sorted slot indices the parsed formula references; it is empty while the
        // formula fails to parse.
        var shown: List<Int> = emptyList()
        // Working copy of the output tag; the tag picker replaces it and assemble reads it.
        var outputTagId: String = spec.outputTagId
        // Empty means no fallback (HOLD); save accepts it empty or as a number.
        var fallbackText: String = if (spec.onError == MathPolicy.FALLBACK) LogicCompiler.plain(spec.fallback) else ""
        val functions = FormulaFunction.entries

        // Label for an input fed by another block, and whether that block still exists.
        fun blockSourceLabel(blockId: String?): Pair<String, Boolean> {
            val name = blockId?.let { id -> env.blocksAbove.firstOrNull { it.id == id }?.displayName }
            // A null id and an id no longer among blocksAbove both fall back to the missing label,
            // which paintSource then marks as an error.
            return if (name != null) name to true
            else context.getString(R.string.block_source_missing) to false
        }

        fun pickInput(index: Int) {
            inputRows.pickSource(index)
        }

        fun drawOutput() {
            fields.paintTag(binding.buttonOutput, outputTagId)
        }

        // Re-reads which operands the formula references and redraws their rows.
        fun showFormula() {
            val formula = binding.inputFormula.text?.toString().orEmpty()
            // A formula that doesn't parse yields no letters, so every operand row disappears
            // until it parses again.
            shown = (Formula.parse(formula) as? FormulaParse.Ok)?.letters?.sorted().orEmpty()
            binding.layoutFormula.error = null
            drawInputs()
        }

        // Slots the formula doesn't reference are stored unset, but stay in slots while the
        // sheet is open. An unparseable refresh keeps the previous spec value for issue checks;
        // save requires it to parse.
        fun assemble(): LogicBlock = block.copy(
            name = binding.inputName.text?.toString()?.trim().orEmpty(),
            inputs = List((shown.maxOrNull() ?: -1) + 1) { if (it in shown) slots[it] else LogicInput() },
            math = spec.copy(
                formula = binding.inputFormula.text?.toString().orEmpty(),
                outputTagId = outputTagId,
                onError = if (fallbackText.isEmpty()) MathPolicy.HOLD else MathPolicy.FALLBACK,
                fallback = fallbackText.toDoubleOrNull() ?: spec.fallback,
                refreshSeconds = binding.inputRefresh.text?.toString()?.toIntOrNull() ?: spec.refreshSeconds
            )
        )

        // Checks the current edits and lists the issues found.
        val recompile = Runnable {
            // The check runs on the assembled copy, whose inputs are trimmed to the highest
            // referenced slot: shown [0, 2] gives slot A, an unset B and slot C, and an
            // unparseable formula gives no inputs.
            fields.showIssues(binding.textIssues, env.issuesFor(assemble()), true)
        }

        // Debounced: edits in quick succession trigger a single check.
        scheduleIssues = {
            binding.root.removeCallbacks(recompile)
            binding.root.postDelayed(recompile, 300L)
        }

        // Rebuilds the operand rows from scratch on every call, one row per referenced slot.
        drawInputs = {
            binding.listInputs.removeAllViews()
            rows.clear()
            for (index in shown) {
                val input = slots.getOrNull(index) ?: continue
                val row = ItemLogicInputBinding.inflate(LayoutInflater.from(context), binding.listInputs, true)
                rows += index to row
                row.textLabel.text =
                    context.getString(R.string.logic_label_math_input, MathSpec.letter(index).toString())
                // A math operand only chooses its source, so the shared row's delete, invert,
                // compare, operand and range controls are hidden.
                row.buttonDelete.visibility = View.GONE
                row.switchInvert.visibility = View.GONE
                row.groupCompare.visibility = View.GONE
                row.operand.root.visibility = View.GONE
                row.groupRange.visibility = View.GONE
                if (input.source == InputSource.BLOCK) {
                    val (label, found) = blockSourceLabel(input.blockId)
                    fields.paintSource(row.buttonSource, label, !found)
                } else {
                    fields.paintTag(row.buttonSource, input.tagId)
                }
                // The listener captures the slot index rather than the row position, so a pick
                // updates the right letter.
                row.buttonSource.setOnClickListener { pickInput(index) }
            }
            binding.textInputsNone.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
            binding.symbol.inputCount = shown.size.coerceAtLeast(1)
        }

        binding.layoutFormula.helperText = functions.joinToString { it.label }

        drawOutput()
        binding.buttonOutput.setOnClickListener {
            // Only writable numeric tags are offered; the picked widget's id becomes outputTagId.
            TagListSheet.show(
                context, fields.writableNumeric, env.servers,
                R.string.title_pick_output_tag, R.string.logic_hint_pick_math_output,
                R.string.logic_pick_math_output_empty,
            ) { ref: TagRef ->
                outputTagId = ref.widget.id
                drawOutput()
                scheduleIssues()
            }
        }

        binding.inputName.setText(block.name)
        fields.watch(binding.inputName) { binding.layoutName.error = null }
        binding.inputFormula.setText(spec.formula)
        fields.watch(binding.inputFormula) { showFormula() }
        binding.inputFallback.setText(fallbackText)
        // Each keystroke is copied into fallbackText because assemble and the save checks both
        // read it from there.
        fields.watch(binding.inputFallback) {
            fallbackText = it
            binding.layoutFallback.error = null
        }
        binding.inputRefresh.setText(spec.refreshSeconds.toString())
        fields.watch(binding.inputRefresh) { binding.layoutRefresh.error = null }

        binding.buttonSave.setOnClickListener {
            // All three checks run before returning, so every invalid field shows its error at
            // once.
            var valid = true
            if (binding.inputName.text.isNullOrBlank()) {
                binding.layoutName.error = context.getString(R.string.error_required)
                valid = false
            }
            // Text like 1.5 passes; without this check, assemble would quietly keep the old
            // fallback for unparseable text.
            if (fallbackText.isNotEmpty() && fallbackText.toDoubleOrNull() == null) {
                binding.layoutFallback.error = context.getString(R.string.error_number)
                valid = false
            }
            if (binding.inputRefresh.text?.toString()?.toIntOrNull() == null) {
                binding.layoutRefresh.error = context.getString(R.string.error_number)
                valid = false
            }
            if (!valid) return@setOnClickListener
            // Drops a pending debounced check so it can't run against a dismissed sheet.
            binding.root.removeCallbacks(recompile)
            onSave(assemble())
            dialog.dismiss()
        }
        binding.buttonCancel.setOnClickListener { dialog.dismiss() }

        // Fills shown and draws the rows for the loaded formula, then runs the first issue check.
        showFormula()
        scheduleIssues()
        dialog.show()
    }
}
