package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.databinding.ItemLogicInputBinding
import com.cynonex.modbusclient.databinding.SheetMathBlockBinding
import com.cynonex.modbusclient.logic.FormulaFunction
import com.cynonex.modbusclient.logic.InputSource
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicInput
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

        // Declared ahead so the callbacks built before their bodies can call them; a call before
        // assignment throws.
        lateinit var scheduleIssues: () -> Unit
        lateinit var drawInputs: () -> Unit
        // Any change reported by the shared fields schedules a fresh issue check.
        val fields = LogicFields(context, env) { scheduleIssues() }

        val spec = block.mathSpec
        // The formula has up to 3 operand slots (A, B, C); only the ones it references
        // are displayed. Slots are kept by index so switching formulas keeps a choice.
        val slots: MutableList<LogicInput> = mutableListOf(
            block.input1 ?: LogicInput(),
            block.input2 ?: LogicInput(),
            block.input3 ?: LogicInput()
        )
        // Pairs each displayed row with its slot index; rebuilt from scratch on every redraw.
        val rows = mutableListOf<Pair<Int, ItemLogicInputBinding>>()
        var shown: List<Int> = emptyList()
        var outputTagId: String? = block.outputTagId
        // Empty means no fallback; save accepts it empty or as a number.
        var fallbackText: String = spec?.fallbackLiteral.orEmpty()
        val functions = FormulaFunction.entries
        // A block without a spec starts on CUSTOM.
        var formulaFunction: FormulaFunction = spec?.function ?: FormulaFunction.CUSTOM

        // Label for an input fed by another block, and whether that block still exists.
        fun blockSourceLabel(blockId: String?): Pair<String, Boolean> {
            val name = blockId?.let { env.blockName(it) }
            return if (name != null) name to true
            else context.getString(R.string.logic_source_missing) to false
        }

        fun pickInput(index: Int) {
            fields.pickInput(env, context, slots[index]) { picked ->
                slots[index] = picked
                drawInputs()
                scheduleIssues()
            }
        }

        fun drawOutput() {
            fields.paintTag(binding.buttonOutput, outputTagId)
        }

        // Re-reads which operands the formula references and redraws their rows.
        fun showFormula() {
            val formula = binding.editFormula.text?.toString().orEmpty()
            shown = MathSpec.usedInputs(formula)
            binding.layoutFormula.error = null
            drawInputs()
        }

        // Slots the formula doesn't reference are stored as null, but stay in slots while the
        // sheet is open. An unparseable refresh keeps the previous spec value for issue checks;
        // save requires it to parse.
        fun assemble(): LogicBlock = block.copy(
            name = binding.editName.text?.toString()?.trim().orEmpty(),
            input1 = slots[0].takeIf { 0 in shown },
            input2 = slots[1].takeIf { 1 in shown },
            input3 = slots[2].takeIf { 2 in shown },
            outputTagId = outputTagId,
            mathSpec = MathSpec(
                function = formulaFunction,
                formula = binding.editFormula.text?.toString().orEmpty(),
                fallbackLiteral = fallbackText,
                refreshMs = binding.editRefresh.text?.toString()?.toIntOrNull() ?: spec?.refreshMs
            )
        )

        // Checks the current edits and lists the issues found.
        val recompile = Runnable {
            fields.showIssues(binding.listIssues, env.issuesOf(assemble()))
        }

        // Debounced: edits in quick succession trigger a single check.
        scheduleIssues = {
            binding.root.removeCallbacks(recompile)
            binding.root.postDelayed(recompile, 300L)
        }

        drawInputs = {
            binding.listInputs.removeAllViews()
            rows.clear()
            for (index in shown) {
                // Indexes outside the three slots are skipped.
                val input = slots.getOrNull(index) ?: continue
                val row = ItemLogicInputBinding.inflate(LayoutInflater.from(context), binding.listInputs, true)
                rows += index to row
                row.textLabel.text =
                    context.getString(R.string.logic_label_math_input, MathSpec.letter(index).toString())
                // Math operands only choose a source; the other row controls don't apply.
                row.buttonDelete.visibility = View.GONE
                row.switchInvert.visibility = View.GONE
                row.groupCompare.visibility = View.GONE
                row.operand.root.visibility = View.GONE
                row.groupRange.visibility = View.GONE
                // A block source whose block no longer exists shows the missing label, with the
                // not-found flag.
                if (input.source == InputSource.BLOCK) {
                    val (label, found) = blockSourceLabel(input.blockId)
                    fields.paintSource(row.buttonSource, label, found)
                } else {
                    fields.paintTag(row.buttonSource, input.tagId)
                }
                row.buttonSource.setOnClickListener { pickInput(index) }
            }
            binding.textInputsNone.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
            binding.symbol.setInputCount(shown.size.coerceAtLeast(1))
        }

        binding.layoutFormula.helperText = functions.joinToString { it.label }
        binding.dropdownFunction.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, functions.map { it.label })
        )
        binding.dropdownFunction.setText(formulaFunction.label, false)
        // Choosing a function replaces the formula text with that function's template, discarding
        // manual edits.
        binding.dropdownFunction.setOnItemClickListener { _, _, position, _ ->
            formulaFunction = functions[position]
            binding.editFormula.setText(formulaFunction.template)
            showFormula()
            scheduleIssues()
        }

        drawOutput()
        fields.onPick(binding.buttonOutput) {
            env.pickTag(context) { ref: TagRef ->
                outputTagId = ref.widget.id
                drawOutput()
                scheduleIssues()
            }
        }

        // Each field is filled before its listener is attached.
        binding.editName.setText(block.name.orEmpty())
        fields.onText(binding.editName) { binding.layoutName.error = null }
        binding.editFormula.setText(spec?.formula.orEmpty())
        fields.onText(binding.editFormula) { showFormula() }
        binding.editFallback.setText(fallbackText)
        fields.onText(binding.editFallback) {
            fallbackText = it
            binding.layoutFallback.error = null
        }
        binding.editRefresh.setText(spec?.refreshMs?.toString().orEmpty())
        fields.onText(binding.editRefresh) { binding.layoutRefresh.error = null }

        binding.buttonSave.setOnClickListener {
            var valid = true
            if (binding.editName.text.isNullOrBlank()) {
                binding.layoutName.error = context.getString(R.string.logic_error_required)
                valid = false
            }
            // An empty fallback passes; otherwise it must parse as a Double, e.g. "1.5" passes and
            // "abc" fails.
            if (fallbackText.isNotEmpty() && fallbackText.toDoubleOrNull() == null) {
                binding.layoutFallback.error = context.getString(R.string.logic_error_number)
                valid = false
            }
            // Refresh is required: empty or non-integer text, e.g. "2.5", fails.
            if (binding.editRefresh.text?.toString()?.toIntOrNull() == null) {
                binding.layoutRefresh.error = context.getString(R.string.logic_error_number)
                valid = false
            }
            if (!valid) return@setOnClickListener
            // Cancels a pending debounced check so it can't run after the sheet is saved and
            // dismissed.
            binding.root.removeCallbacks(recompile)
            onSave(assemble())
            dialog.dismiss()
        }

        // Draws the operand rows and runs the first check before the sheet appears.
        showFormula()
        scheduleIssues()
        dialog.show()
    }
}
