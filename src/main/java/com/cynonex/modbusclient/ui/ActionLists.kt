package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.RuleText
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.BlockActions
import com.cynonex.modbusclient.logic.Branch
import com.cynonex.modbusclient.logic.IssuePart
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicIssue

/**
 * The THEN and ELSE action lists of a block sheet: one row per action (its line, a
 * remove button and its issues), an add button per list, and the editor
 * ([ActionEditorDialog]) for a new or tapped action. [current] is the block as the
 * sheet stands, which an action's issues are checked in; [rebuild] redraws the sheet
 * after a list changed.
 */
class ActionLists(
    private val context: Context,
    private val fields: LogicFields,
    then: List<LogicAction>,
    otherwise: List<LogicAction>,
    private val current: () -> LogicBlock,
    private val rebuild: () -> Unit,
) {
    private val thenList = then.toMutableList()
    private val elseList = otherwise.toMutableList()

    /** The drawn rows' issue lines, by branch and index, for [showIssues]. */
    private val errors = HashMap<Pair<Branch, Int>, TextView>()

    /** The list of [branch], edited in place. */
    fun of(branch: Branch): MutableList<LogicAction> = if (branch == Branch.THEN) thenList else elseList

    /** Whether both lists are empty. */
    fun isEmpty(): Boolean = thenList.isEmpty() && elseList.isEmpty()

    /** Whether any action writes a value, which is what the refresh period repeats. */
    fun writes(): Boolean = (thenList + elseList).any { it.kind == ActionKind.WRITE }

    /** The lists as the block stores them, with [refreshSeconds]. */
    fun actions(refreshSeconds: Int): BlockActions =
        BlockActions(thenList.toList(), elseList.toList(), refreshSeconds)

    /**
     * Shows each action's issues on its row, and the issues of a whole list in [thenError]
     * or [elseError].
     */
    fun showIssues(issues: List<LogicIssue>, thenError: TextView, elseError: TextView) {
        for ((branch, view) in listOf(Branch.THEN to thenError, Branch.ELSE to elseError)) {
            val part = partOf(branch)
            fields.showIssues(view, issues.filter { it.part == part && it.index == null })
            for (index in of(branch).indices) {
                val row = errors[branch to index] ?: continue
                fields.showIssues(row, issues.filter { it.part == part && it.index == index })
            }
        }
    }

    /** Draws [branch]'s rows into [container] and wires its [add] button. */
    fun draw(branch: Branch, container: LinearLayout, add: MaterialButton) {
        container.removeAllViews()
        errors.keys.removeAll { it.first == branch }
        val list = of(branch)
        val inflater = LayoutInflater.from(context)
        list.forEachIndexed { index, action ->
            val row = inflater.inflate(R.layout.item_logic_action, container, false)
            val line = ViewCompat.requireViewById<MaterialButton>(row, R.id.buttonAction)
            line.text = RuleText.action(action, fields.env.logicTags, fields.env.phones, fields.env.pages)
            line.setOnClickListener { edit(branch, index) }
            val remove = ViewCompat.requireViewById<MaterialButton>(row, R.id.buttonDelete)
            remove.contentDescription = context.getString(R.string.logic_action_remove)
            remove.setOnClickListener {
                list.removeAt(index)
                rebuild()
            }
            errors[branch to index] = ViewCompat.requireViewById<TextView>(row, R.id.textError).also { it.visibility = View.GONE }
            container.addView(row)
        }
        // A list holds at most eight actions; the button then says so.
        val full = list.size >= LogicAction.MAX_PER_BRANCH
        add.isEnabled = !full
        add.text = if (full) {
            context.resources.getQuantityString(R.plurals.logic_actions_full,
                LogicAction.MAX_PER_BRANCH, LogicAction.MAX_PER_BRANCH)
        } else {
            context.getString(R.string.logic_action_add)
        }
        add.setOnClickListener { if (list.size < LogicAction.MAX_PER_BRANCH) edit(branch, list.size) }
    }

    /** Opens the editor on action [index] of [branch]; the index past the end adds one. */
    private fun edit(branch: Branch, index: Int) {
        val list = of(branch)
        val original = list.getOrNull(index) ?: LogicAction()
        val part = partOf(branch)
        ActionEditorDialog.show(
            context,
            fields.env,
            branch,
            original,
            list.filterIndexed { i, _ -> i != index },
            { candidate -> fields.env.issuesFor(withAction(branch, index, candidate))
                .filter { it.part == part && it.index == index } },
        ) { saved ->
            if (index < list.size) list[index] = saved else list += saved
            rebuild()
        }
    }

    /** The block as the sheet stands, with [action] at [index] of [branch]. */
    private fun withAction(branch: Branch, index: Int, action: LogicAction): LogicBlock {
        val list = of(branch).toMutableList()
        if (index < list.size) list[index] = action else list += action
        val block = current()
        val actions = block.actions ?: BlockActions()
        return block.copy(actions = if (branch == Branch.THEN) actions.copy(then = list) else actions.copy(otherwise = list))
    }

    private fun partOf(branch: Branch) = if (branch == Branch.THEN) IssuePart.THEN_ACTION else IssuePart.ELSE_ACTION
}
