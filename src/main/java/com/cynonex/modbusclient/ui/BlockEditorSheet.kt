/*
 * Builds and runs a bottom-sheet editor for one logic block, plus small helpers for labels and
 * number parsing. `show` keeps the gate, no-data policy and manual tag in local variables, and
 * delegates inputs and actions to `InputRows` and `ActionLists`. Three closures tie these
 * together: `current` assembles a block from the form, `refreshIssues` validates that block
 * through `env.issuesFor`, and `rebuild` redraws the rows and then calls `refreshIssues`. Save
 * runs its own checks first and passes `current()` to `onSave` only if they all pass.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import androidx.core.view.isVisible
import com.cynonex.modbusclient.MessageEntry
import com.cynonex.modbusclient.PhoneEntry
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.databinding.ItemLogicInputBinding
import com.cynonex.modbusclient.databinding.SheetLogicBlockBinding
import com.cynonex.modbusclient.logic.Branch
import com.cynonex.modbusclient.logic.CompareOp
import com.cynonex.modbusclient.logic.IssueCode
import com.cynonex.modbusclient.logic.IssuePart
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicGate
import com.cynonex.modbusclient.logic.LogicIssue
import com.cynonex.modbusclient.logic.LogicOutput
import com.cynonex.modbusclient.logic.LogicTag
import com.cynonex.modbusclient.logic.NoDataPolicy
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.Page

/**
 * "Configure block" sheet: edits the gate, inputs, actions and manual mode of
 * one logic block in the shared form widgets ([LogicFields], [InputRows],
 * [ActionLists]), re-checks the block's issues on every edit and shows them
 * inline and on the symbol; Save hands the edited block to the caller.
 */
object BlockEditorSheet {

    /**
     * Everything the editor reads but the block itself doesn't carry.
     */
    class Env(
        val tags: List<TagRef>,
        val servers: List<NetworkServer>,
        val logicTags: Map<String, LogicTag>,
        val blocksAbove: List<LogicBlock>,
        val issuesFor: (LogicBlock) -> List<LogicIssue>,
        val pages: List<Page> = emptyList(),
        val phones: List<PhoneEntry> = emptyList(),
        val messages: List<MessageEntry> = emptyList(),
        val hasTelephony: Boolean = true,
        val maySendSms: () -> Boolean = { true },
        val requestSms: (() -> Unit)? = null,
    )

    /**
     * Nothing is saved unless Save passes its checks; Cancel and dismissing the sheet never call
     * `onSave`.
     */
    fun show(
        context: Context,
        env: Env,
        original: LogicBlock,
        onSave: (LogicBlock) -> Unit,
    ) {
        val b = SheetLogicBlockBinding.inflate(LayoutInflater.from(context))
        val dialog = ManagerSheets.expandedSheet(context, b.root)
        // Cross-references, filled in below — everything that calls them
        // runs later (event handlers and one final rebuild).
        lateinit var refreshIssues: () -> Unit
        // These are declared `lateinit` because the closures call one another and are handed to
        // `LogicFields`, `InputRows` and `ActionLists` before they are assigned.
        lateinit var rebuild: () -> Unit
        lateinit var current: () -> LogicBlock

        val fields = LogicFields(context, env) { refreshIssues() }
        // `current()` copies this block, so any field the form does not edit carries over from it
        // unchanged.
        val block = original.withActionLists(env.logicTags)

        var gate: LogicGate = block.gate
        val rows = InputRows(context, fields, block.inputs, { rebuild() })
        val actions = ActionLists(context, fields, block.thenActions, block.elseActions,
            { current() },
            { rebuild() })
        var noData: NoDataPolicy = block.noData
        var manualTagId: String = block.manualTagId

        /** The block as the form stands right now — the single output path. */
        current = {
            val seconds = if (!actions.writes()) 0
                else b.inputRefresh.text?.toString()?.trim()?.toIntOrNull()?.coerceIn(0, 3600) ?: 0
            block.copy(
                name = b.inputName.text?.toString()?.trim().orEmpty(),
                gate = gate,
                inputs = rows.current(),
                output = LogicOutput(),
                actions = actions.actions(seconds),
                noData = noData,
                manualTagId = manualTagId,
            )
        }

        /** Re-paint the symbol and every block-level error from the live form. */
        refreshIssues = {
            val issues = env.issuesFor(current())
            b.symbol.gate = gate
            b.symbol.inputCount = rows.size.coerceAtLeast(1)
            rows.showIssues(issues)

            // Input-count issues are shown beside the input counter.
            val countIssues = issues.filter { it.code == IssueCode.INPUT_COUNT }
            b.textInputsError.isVisible = countIssues.isNotEmpty()
            b.textInputsError.text = countIssues.joinToString("\n") { it.message }
            actions.showIssues(issues, b.textThenError, b.textElseError)
            fields.showIssues(b.manual.textManualError,
                issues.filter { it.part == IssuePart.MODE })
            // The Save handler paints the name length error itself.
            val rowIssueParts = setOf(IssuePart.INPUT, IssuePart.THEN_ACTION,
                IssuePart.ELSE_ACTION, IssuePart.MODE)
            fields.showIssues(b.textIssues, issues.filter {
                // Input, action and mode issues, and the input-count issue, are already shown
                // beside their own widgets, so they are left out here to avoid showing them twice.
                it.part !in rowIssueParts && it.code != IssueCode.INPUT_COUNT
            }, true)
        }

        /** Full redraw after a structural change (gate / rows / modes). */
        rebuild = {
            b.listInputs.removeAllViews()
            rows.clearRows()
            for (i in 0 until rows.size) {
                val row = ItemLogicInputBinding.inflate(LayoutInflater.from(context), b.listInputs, true)
                // The remove callback captures this row's index `i`. The full `rebuild` that
                // follows renumbers the remaining rows and their labels.
                rows.draw(i, row, context.getString(R.string.label_input_n, i + 1),
                    { rows.removeAt(i); rebuild() })
            }
            b.buttonAddInput.isEnabled = rows.size < gate.maxInputs
            b.buttonAddInput.text = if (rows.size < gate.maxInputs) context.getString(R.string.action_add_input)
                else context.resources.getQuantityString(R.plurals.hint_inputs_full, gate.maxInputs, gate.maxInputs)

            actions.draw(Branch.THEN, b.listThen, b.buttonAddThen)
            actions.draw(Branch.ELSE, b.listElse, b.buttonAddElse)
            b.layoutRefresh.isVisible = actions.writes()
            if (!actions.writes()) b.layoutRefresh.error = null

            b.textGateMeaning.text = gateMeaning(context, gate)
            refreshIssues()
        }

        b.inputName.setText(block.name)
        // A refresh of 0 is shown as an empty field. `current()` reads an empty field back as 0,
        // so the round trip is stable.
        b.inputRefresh.setText(if (block.refreshSeconds == 0) "" else block.refreshSeconds.toString())

        // ---- dropdowns ----

        b.inputGate.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1,
            LogicGate.entries.map { it.label }))
        // Passing `false` skips filtering, so the dropdown still lists every gate rather than only
        // those matching the current label.
        b.inputGate.setText(gate.label, false)
        b.inputGate.setOnItemClickListener { _, _, pos, _ ->
            gate = LogicGate.entries[pos]
            // The rows are resized to the count the new gate picks for the current inputs before
            // the redraw. The Add button limit then follows `gate.maxInputs`.
            rows.resize(gate.fitInputs(rows.inputs))
            rebuild()
        }

        b.inputNoData.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1,
            NoDataPolicy.entries.map { it.label }))
        b.inputNoData.setText(noData.label, false)
        b.inputNoData.setOnItemClickListener { _, _, pos, _ ->
            noData = NoDataPolicy.entries[pos]
            // The no-data policy changes no row layout, so re-checking issues is enough and no
            // full rebuild is needed.
            refreshIssues()
        }

        // Typing in either field clears its stale error. Save sets those errors again if the value
        // is still invalid.
        fields.watch(b.inputName) { b.layoutName.error = null }
        fields.watch(b.inputRefresh) { b.layoutRefresh.error = null }

        b.buttonAddInput.setOnClickListener {
            // This guard repeats the button's disabled state, in case a click arrives while the
            // rows are already full.
            if (rows.size >= gate.maxInputs) return@setOnClickListener
            rows.add()
            rebuild()
            // This opens the source picker for the row just appended, at index `size - 1`, after
            // `rebuild` has drawn it.
            rows.pickSource(rows.size - 1)
        }

        b.buttonSave.setOnClickListener {
            b.layoutName.error = null
            val name = b.inputName.text?.toString()?.trim().orEmpty()
            // The name check returns at once, so no other error is shown until the name is 32
            // characters or fewer.
            if (name.length > 32) {
                b.layoutName.error = context.getString(R.string.error_too_long, 32); return@setOnClickListener
            }
            var bad = false
            if (!gate.accepts(rows.size)) {
                // The message depends on the direction of the mismatch. For example, with a
                // maximum of 2 and 3 rows, the too-many message reports an excess of 1.
                b.textInputsError.text =
                    if (rows.size > gate.maxInputs) context.getString(R.string.logic_error_inputs_too_many,
                        gate.label, gate.maxInputs, rows.size - gate.maxInputs)
                    else context.getString(R.string.logic_error_inputs_too_few,
                        gate.label, gate.minInputs, gate.minInputs - rows.size)
                b.textInputsError.isVisible = true
                // The scroll is posted so that it runs after layout, when `textInputsError.top`
                // reflects the newly visible text.
                b.scroller.post { b.scroller.smoothScrollTo(0, b.textInputsError.top) }
                bad = true
            }
            // `checkNumbers()` is written first so it runs even when `bad` is already true.
            // Written as `bad || ...`, short-circuiting would skip it and its row errors would not
            // be shown.
            bad = !rows.checkNumbers() || bad
            val refreshText = b.inputRefresh.text?.toString()?.trim().orEmpty()
            // The refresh field is checked only when some action writes and the field is not
            // empty. For example, "abc" or "4000" is rejected, while "" is accepted and saved as
            // 0.
            if (actions.writes() && refreshText.isNotEmpty() &&
                refreshText.toIntOrNull()?.let { it in 0..3600 } != true) {
                b.layoutRefresh.error = context.getString(R.string.error_range, 0, 3600); bad = true
            }
            if (bad) return@setOnClickListener
            // When actions don't write, `current()` forces the refresh to 0 whatever the field
            // holds.
            onSave(current())
            dialog.dismiss()
        }
        b.buttonCancel.setOnClickListener { dialog.dismiss() }

        // `drawManual` rebinds the manual section after each tag change, so the section always
        // shows the latest id.
        drawManual(fields, b, { manualTagId }, { manualTagId = it }, { refreshIssues() })

        // One rebuild before showing draws the initial rows and actions and paints the first set
        // of issues.
        rebuild()
        dialog.show()
    }

    private fun drawManual(
        fields: LogicFields,
        b: SheetLogicBlockBinding,
        getTag: () -> String,
        setTag: (String) -> Unit,
        refresh: () -> Unit,
    ) {
        // The callback stores the new id, redraws this section recursively with the same getters,
        // and then re-checks issues.
        fields.bindManual(b.manual, getTag()) { newId ->
            setTag(newId)
            drawManual(fields, b, getTag, setTag, refresh)
            refresh()
        }
    }

    /**
     * BETWEEN and OUTSIDE get localized words; every other operator is shown as its symbol.
     */
    fun opLabel(context: Context, op: CompareOp): String = when (op) {
        CompareOp.BETWEEN -> context.getString(R.string.logic_op_between)
        CompareOp.OUTSIDE -> context.getString(R.string.logic_op_outside)
        else -> op.symbol
    }

    /**
     * The `when` is exhaustive over `LogicGate`, so adding a gate will not compile until it is
     * given a meaning string here.
     */
    fun gateMeaning(context: Context, gate: LogicGate): String = context.getString(
        when (gate) {
            LogicGate.AND -> R.string.gate_meaning_and
            LogicGate.OR -> R.string.gate_meaning_or
            LogicGate.XOR -> R.string.gate_meaning_xor
            LogicGate.NAND -> R.string.gate_meaning_nand
            LogicGate.NOR -> R.string.gate_meaning_nor
            LogicGate.XNOR -> R.string.gate_meaning_xnor
            LogicGate.NOT -> R.string.gate_meaning_not
            LogicGate.BUF -> R.string.gate_meaning_buf
        }
    )

    /** Accepts Persian/Arabic digits and both , . as a decimal point. */
    fun parseNumber(text: String): Double? {
        val normalized = buildString {
            // Each character is mapped on its own, so a mix of digit scripts is accepted. For
            // example, "3,5" becomes "3.5" and parses to 3.5.
            for (ch in text.trim()) append(when (ch) {
                in '۰'..'۹' -> ('0' + (ch - '۰'))
                in '٠'..'٩' -> ('0' + (ch - '٠'))
                '٫', ',' -> '.'
                '−' -> '-'
                else -> ch
            })
        }
        // Non-finite results are dropped. For example, "NaN" or "1e400" (which overflows to
        // infinity) returns null, just like unparseable text.
        return normalized.toDoubleOrNull()?.takeIf { it.isFinite() }
    }
}
