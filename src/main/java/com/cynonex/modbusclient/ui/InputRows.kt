package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.InputShape
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.RuleText
import com.cynonex.modbusclient.databinding.ItemLogicInputBinding
import com.cynonex.modbusclient.logic.CompareOp
import com.cynonex.modbusclient.logic.InputSource
import com.cynonex.modbusclient.logic.IssuePart
import com.cynonex.modbusclient.logic.LogicCompiler
import com.cynonex.modbusclient.logic.LogicInput
import com.cynonex.modbusclient.logic.LogicIssue
import com.cynonex.modbusclient.logic.LogicValue

/**
 * The input rows of a logic block: for each input its source and, where it is
 * compared, its operator and operand, plus the text typed into the constant
 * boxes.
 */
class InputRows(
    private val context: Context,
    private val fields: LogicFields,
    initial: List<LogicInput>,
    private val rebuild: () -> Unit,
    /**
     * Whether the input at an index receives a value rather than being
     * judged. Such a row is neither compared nor inverted; it only picks a
     * tag or a math block to take the value from.
     */
    private val isValue: (Int) -> Boolean = { false },
) {
    // Read through fields on each use, so the tags and blocks above are those current at that
    // moment.
    private val env get() = fields.env

    val inputs = initial.toMutableList()

    val size: Int get() = inputs.size

    // lowText and highText run in step with inputs, one string per input index, so every change to
    // the length of inputs must make the same change to both lists. They hold the raw typed text,
    // which may not parse, apart from the constants in inputs.
    private val lowText = inputs.map { LogicCompiler.plain(it.constant) }.toMutableList()

    private val highText = inputs.map { LogicCompiler.plain(it.constantHigh) }.toMutableList()

    /** The bound row views by input index. */
    private val rows = LinkedHashMap<Int, ItemLogicInputBinding>()

    fun add(input: LogicInput = LogicInput()) {
        inputs += input
        lowText += LogicCompiler.plain(input.constant)
        highText += LogicCompiler.plain(input.constantHigh)
    }

    fun removeAt(i: Int) {
        // All three lists drop the same index so that later entries stay aligned.
        inputs.removeAt(i)
        lowText.removeAt(i)
        highText.removeAt(i)
    }

    /** Resets the input at [i] without removing its slot. */
    fun clear(i: Int) {
        inputs[i] = LogicInput()
        // The texts restart as "0" rather than being read from the new input's constants.
        lowText[i] = "0"
        highText[i] = "0"
    }

    /** Replaces the inputs and trims or pads the typed texts to match. */
    fun resize(fitted: List<LogicInput>) {
        inputs.clear()
        inputs.addAll(fitted)
        for (list in listOf(lowText, highText)) {
            // Trimmed from the end and padded with "0", so surviving rows keep their typed text by
            // index.
            while (list.size > fitted.size) list.removeAt(list.lastIndex)
            while (list.size < fitted.size) list.add("0")
        }
    }

    /** The inputs with what was typed into each constant box applied. */
    fun current(): List<LogicInput> = inputs.mapIndexed { i, kept ->
        when {
            // A value row keeps only what it points at.
            isValue(i) -> when {
                // An unset value row stays blank instead of carrying an empty source.
                !kept.isSet -> LogicInput()
                // Only the block id or the tag id survives; invert, operator and constants are
                // dropped.
                kept.source == InputSource.BLOCK -> LogicInput(source = InputSource.BLOCK, blockId = kept.blockId)
                else -> LogicInput(tagId = kept.tagId)
            }
            else -> {
                val shape = shapeOf(kept)
                var input = kept
                // A value is neither inverted nor compared with a tag.
                if (shape == InputShape.VALUE) {
                    // The constant check below sees this cleared input rather than the one kept.
                    input = input.copy(invert = false, compareToTag = false, operandTagId = "")
                }
                if (RuleText.comparesWithConstant(input, shape)) {
                    // Typed text replaces a constant only when it parses; otherwise the earlier
                    // constant stays, so current() never fails on bad text and checkNumbers is
                    // what flags it. The high side is taken only for a range operator.
                    input = input.copy(
                        constant = BlockEditorSheet.parseNumber(lowText[i]) ?: input.constant,
                        constantHigh = if (input.op.isRange) {
                            BlockEditorSheet.parseNumber(highText[i]) ?: input.constantHigh
                        } else {
                            input.constantHigh
                        },
                    )
                }
                input
            }
        }
    }

    // Until rows are drawn again, showIssues hands back every input issue and checkNumbers checks
    // nothing.
    fun clearRows() = rows.clear()

    /** How [input] is shown, given the tags and the blocks above. */
    fun shapeOf(input: LogicInput) = RuleText.shapeOf(input, env.logicTags, env.blocksAbove)

    /**
     * Shows each input issue on the row of its index and returns the input
     * issues that no drawn row can show.
     */
    fun showIssues(issues: List<LogicIssue>): List<LogicIssue> {
        val part = issues.filter { it.part == IssuePart.INPUT }
        // A drawn row with no issue still gets an empty list.
        for ((i, row) in rows) fields.showIssues(row.textError, part.filter { it.index == i })
        // Issues with no index, or whose row is not drawn, go back to the caller to be shown
        // elsewhere.
        return part.filter { it.index == null || it.index !in rows }
    }

    /** Flags constants that do not parse on compared rows; false if any does not. */
    fun checkNumbers(): Boolean {
        var ok = true
        // Only drawn rows are checked, and every bad box is flagged rather than stopping at the
        // first.
        for ((i, row) in rows) {
            if (isValue(i)) continue
            val input = inputs[i]
            if (!RuleText.comparesWithConstant(input, shapeOf(input))) continue
            if (BlockEditorSheet.parseNumber(lowText[i]) == null) {
                (if (input.op.isRange) row.layoutLow else row.operand.layoutValue)
                    .error = context.getString(R.string.error_number)
                ok = false
            }
            if (input.op.isRange && BlockEditorSheet.parseNumber(highText[i]) == null) {
                row.layoutHigh.error = context.getString(R.string.error_number)
                ok = false
            }
        }
        return ok
    }

    private fun pickInputTag(i: Int) {
        TagListSheet.show(
            context, fields.readable, env.servers,
            R.string.title_pick_input_tag, R.string.hint_pick_input_tag,
            R.string.pick_logic_tag_empty,
        ) { ref ->
            val tag = env.logicTags[ref.widget.id]
            val kept = inputs[i]
            inputs[i] =
                // A bit tag keeps an existing invert only if the input already
                // read a tag; any other tag starts uninverted.
                if (tag != null && tag.isBit) {
                    LogicInput(
                        tagId = ref.widget.id,
                        invert = kept.invert && kept.source == InputSource.TAG,
                    )
                } else {
                    // Operator, constants and operand are kept; the block link and invert are
                    // dropped.
                    kept.copy(
                        source = InputSource.TAG, tagId = ref.widget.id, blockId = "", invert = false,
                    )
                }
            rebuild()
        }
    }

    /** Lets the user point input [i] at a tag or at a block above. */
    fun pickSource(i: Int) {
        // A value row picks where its value comes from instead.
        if (isValue(i)) return pickValueSource(i)
        // With no block above there is nothing to choose between, so the tag list opens at once.
        if (env.blocksAbove.isEmpty()) return pickInputTag(i)
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title_input_source)
            .setItems(
                arrayOf<CharSequence>(
                    context.getString(R.string.pick_source_tag),
                    context.getString(R.string.pick_source_block),
                ),
            ) { _, which ->
                if (which == 0) {
                    return@setItems pickInputTag(i)
                }
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.pick_source_block)
                    .setItems(env.blocksAbove.map { it.displayName }.toTypedArray<CharSequence>()) { _, k ->
                        val kept = current()[i]
                        inputs[i] = kept.pointedAt(
                            env.blocksAbove[k],
                            shapeOf(kept).compared,
                        )
                        lowText[i] = LogicCompiler.plain(inputs[i].constant)
                        highText[i] = LogicCompiler.plain(inputs[i].constantHigh)
                        rebuild()
                    }
                    .show()
            }
            .show()
    }

    /** A value row's tag is picked from the numeric tags. */
    private fun pickNumber(i: Int) {
        TagListSheet.show(
            context, fields.numeric, env.servers,
            R.string.logic_title_pick_value_input, R.string.hint_pick_value_tag,
            R.string.logic_pick_number_empty,
        ) { ref ->
            inputs[i] = LogicInput(tagId = ref.widget.id)
            rebuild()
        }
    }

    /** A value comes from a numeric tag or, when there is one above, a math block. */
    private fun pickValueSource(i: Int) {
        // Only math blocks can give a value, so other blocks above are not offered.
        val maths = env.blocksAbove.filter { it.isMath }
        if (maths.isEmpty()) return pickNumber(i)
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.logic_title_pick_value_input)
            .setItems(
                arrayOf<CharSequence>(
                    context.getString(R.string.logic_pick_value_tag),
                    context.getString(R.string.logic_pick_value_math),
                ),
            ) { _, which ->
                if (which == 0) return@setItems pickNumber(i)
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.logic_pick_value_math)
                    .setItems(maths.map { it.displayName }.toTypedArray<CharSequence>()) { _, k ->
                        inputs[i] = LogicInput(source = InputSource.BLOCK, blockId = maths[k].id)
                        rebuild()
                    }
                    .show()
            }
            .show()
    }

    fun draw(
        i: Int,
        row: ItemLogicInputBinding,
        label: String,
        onRemove: (() -> Unit)?,
        // An optional input may be left unset and is cleared rather than removed.
        optional: Boolean = false,
    ) {
        // Registered first so that showIssues and checkNumbers can reach this row.
        rows[i] = row
        val input = inputs[i]
        row.textLabel.text = label
        row.buttonDelete.visibility = if (onRemove == null) View.GONE else View.VISIBLE
        val removeDescription = removeDescription(optional)
        row.buttonDelete.contentDescription =
            if (removeDescription == R.string.logic_action_clear_role) {
                context.getString(removeDescription, label)
            } else {
                context.getString(removeDescription)
            }
        row.buttonDelete.setOnClickListener { onRemove?.invoke() }

        row.buttonSource.setOnClickListener { pickSource(i) }

        // A value row has no comparison, so it is drawn apart.
        if (isValue(i)) return drawValue(input, row)

        val shape = shapeOf(input)

        // An unset optional input is shown as absent.
        if (optional && !input.isSet) {
            // An unset optional input is not an error, so it is painted unflagged.
            fields.paintSource(row.buttonSource, context.getString(R.string.logic_role_absent), false)
        } else when {
            input.source == InputSource.BLOCK ->
                env.blocksAbove.firstOrNull { it.id == input.blockId }.let {
                    fields.paintSource(
                        row.buttonSource,
                        when {
                            // A block that is no longer above is painted as missing and flagged; a
                            // block that gives no result is shown as a value.
                            it == null -> context.getString(R.string.block_source_missing)
                            it.kind.hasResult -> context.getString(
                                R.string.block_source_block, it.displayName,
                            )
                            else -> context.getString(R.string.logic_source_value, it.displayName)
                        },
                        it == null,
                    )
                }
            else -> fields.paintTag(row.buttonSource, input.tagId)
        }

        val compared = shape.compared
        row.switchInvert.visibility =
            if (shape.invertible) View.VISIBLE else View.GONE
        // Cleared first so that setting the state does not count as an edit.
        row.switchInvert.setOnCheckedChangeListener(null)
        row.switchInvert.isChecked = input.invert
        // The listener reads inputs[i] at click time, so edits made since the draw are kept. An
        // invert needs no redraw.
        row.switchInvert.setOnCheckedChangeListener { _, yes ->
            inputs[i] = inputs[i].copy(invert = yes)
            changed()
        }

        val range = compared && input.op.isRange
        row.groupCompare.visibility = if (compared) View.VISIBLE else View.GONE
        row.operand.root.visibility = if (compared && !range) View.VISIBLE else View.GONE
        row.groupRange.visibility = if (range) View.VISIBLE else View.GONE

        if (compared) {
            // The list holds every CompareOp entry in order, so the clicked position indexes
            // CompareOp.entries below.
            row.inputOp.setAdapter(
                ArrayAdapter(context, android.R.layout.simple_list_item_1, CompareOp.entries.map { BlockEditorSheet.opLabel(context, it) }),
            )
            row.inputOp.setText(BlockEditorSheet.opLabel(context, input.op), false)
            row.inputOp.setOnItemClickListener { _, _, which, _ ->
                val kept = inputs[i]
                val next = CompareOp.entries[which]
                inputs[i] = when {
                    // A range has no tag operand.
                    next.isRange -> kept.copy(
                        op = next,
                        compareToTag = false, operandTagId = "",
                    )
                    else -> kept.copy(op = next)
                }
                when {
                    // The row changes shape only between a range and a
                    // single comparison.
                    next.isRange == kept.op.isRange -> changed()
                    else -> {
                        // A range starts with its high side no lower than
                        // its low side.
                        if (next.isRange) {
                            val low = BlockEditorSheet.parseNumber(lowText[i])
                            val high = BlockEditorSheet.parseNumber(highText[i])
                            // For example, a low of "5" with a high of "2" or of unparsable text
                            // gives a high of "5". If the low does not parse, the high is left as
                            // typed.
                            if (low != null && (high == null || high < low)) {
                                highText[i] = lowText[i]
                            }
                        }
                        rebuild()
                    }
                }
            }
        }

        when {
            range -> {
                // A redraw starts both range boxes without an error; typing into a box clears that
                // box's error again.
                row.layoutLow.error = null
                row.layoutHigh.error = null
                row.inputLow.setText(lowText[i])
                row.inputHigh.setText(highText[i])
                fields.watch(row.inputLow) { lowText[i] = it; row.layoutLow.error = null }
                fields.watch(row.inputHigh) { highText[i] = it; row.layoutHigh.error = null }
            }
            compared -> {
                // The operand is a tag only where the shape allows one.
                val another = shape.takesTagOperand && input.compareToTag
                fields.bindValue(
                    row.operand,
                    context.getString(R.string.label_compare_value),
                    LogicValue(
                        another, input.constant,
                        if (another) input.operandTagId else "",
                    ),
                    lowText[i], { lowText[i] = it },
                    { id ->
                        inputs[i] = if (id == null) {
                            // A null id turns the operand back into a constant.
                            inputs[i].copy(compareToTag = false, operandTagId = "")
                        } else {
                            inputs[i].copy(compareToTag = true, operandTagId = id)
                        }
                        rebuild()
                    },
                )
                // This comes after bindValue, so the tag button stays hidden whatever bindValue
                // set.
                if (!shape.takesTagOperand) row.operand.buttonTag.visibility = View.GONE
            }
        }

    }

    /** A value row shows only its source. */
    private fun drawValue(input: LogicInput, row: ItemLogicInputBinding) {
        // A value row has no invert or comparison, so each of these parts is hidden.
        row.switchInvert.visibility = View.GONE
        row.groupCompare.visibility = View.GONE
        row.operand.root.visibility = View.GONE
        row.groupRange.visibility = View.GONE
        if (input.source == InputSource.BLOCK) {
            val source = env.blocksAbove.firstOrNull { it.id == input.blockId }
            fields.paintSource(
                row.buttonSource,
                when {
                    source == null -> context.getString(R.string.block_source_missing)
                    source.kind.hasResult -> context.getString(R.string.block_source_block, source.displayName)
                    else -> context.getString(R.string.logic_source_value, source.displayName)
                },
                source == null,
            )
            return
        }
        fields.paintTag(row.buttonSource, input.tagId)
    }

    /** Reports an edit that needs no redraw. */
    private fun changed() = fields.changed()

    companion object {
        /** The description of a row's delete button. */
        fun removeDescription(optional: Boolean) =
            if (optional) R.string.logic_action_clear_role else R.string.action_remove_input
    }
}
