/*
 * Draws one rule page and handles its edits. show() takes the page, the engine state and the live
 * results, fills in the header, the rule switch and the status line, and builds one BlockRow per
 * block. It passes those rows to a ListAdapter, whose diff callback rebinds only the cards that
 * changed. CardWords turns a block into its card text, and statusOf picks the card's status line
 * and colour. Every editing path (add, edit, the card menu, delete) needs a show() to have run
 * first, checks the lock and whether the panel is running, and sends its change through the view
 * model, where a false result is reported with sayLocked.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.EngineState
import com.cynonex.modbusclient.InputShape
import com.cynonex.modbusclient.MainViewModel
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.RuleRefs
import com.cynonex.modbusclient.RuleText
import com.cynonex.modbusclient.databinding.FragmentDesignerBinding
import com.cynonex.modbusclient.databinding.ItemLogicBlockBinding
import com.cynonex.modbusclient.databinding.ItemSheetRowBinding
import com.cynonex.modbusclient.databinding.SheetListBinding
import com.cynonex.modbusclient.logic.BlockActions
import com.cynonex.modbusclient.logic.BlockKind
import com.cynonex.modbusclient.logic.BlockLive
import com.cynonex.modbusclient.logic.BlockState
import com.cynonex.modbusclient.logic.Branch
import com.cynonex.modbusclient.logic.CompareOp
import com.cynonex.modbusclient.logic.CounterSpec
import com.cynonex.modbusclient.logic.Formula
import com.cynonex.modbusclient.logic.FormulaParse
import com.cynonex.modbusclient.logic.HysteresisSpec
import com.cynonex.modbusclient.logic.InputRole
import com.cynonex.modbusclient.logic.InputSource
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicCompiler
import com.cynonex.modbusclient.logic.LogicContext
import com.cynonex.modbusclient.logic.LogicGate
import com.cynonex.modbusclient.logic.LogicInput
import com.cynonex.modbusclient.logic.LogicIssue
import com.cynonex.modbusclient.logic.LogicLive
import com.cynonex.modbusclient.logic.LogicProfile
import com.cynonex.modbusclient.logic.LogicTag
import com.cynonex.modbusclient.logic.LogicTargets
import com.cynonex.modbusclient.logic.MathPolicy
import com.cynonex.modbusclient.logic.MathSpec
import com.cynonex.modbusclient.logic.NoDataPolicy
import com.cynonex.modbusclient.logic.OtherWrites
import com.cynonex.modbusclient.logic.RunWhen
import com.cynonex.modbusclient.logic.TimerSpec
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.Project

/**
 * Controls one rule page: the rule switch, its status line and the list of
 * block cards. Tapping the status line lists the rule's issues.
 */
internal class RulePageController(
    private val context: Context,
    private val binding: FragmentDesignerBinding,
    internal val viewModel: MainViewModel,
    private val toast: (String) -> Unit,
    private val warnOnline: () -> Unit,
    private val requestSmsPermission: () -> Unit = RequestSmsPermissionDefault,
    private val sayLocked: () -> Unit = SayLockedDefault
) {

    /**
     * The Page passed to the last show(). It is null until then, and every handler that reads it
     * returns early while it is null. Handlers work on this object, not on a fresh copy from the
     * project.
     */
    private var page: Page? = null

    /**
     * Created once and attached in init. Each show() replaces its list through submitList.
     */
    private val adapter = BlockAdapter()

    init {
        binding.listBlocks.layoutManager = LinearLayoutManager(context)
        binding.listBlocks.adapter = adapter
        // With no item animator, a card that is rebound on a refresh updates in place without a
        // change animation.
        binding.listBlocks.itemAnimator = null
        binding.buttonAddBlock.setOnClickListener { addBlock() }
        binding.textRuleStatus.setOnClickListener { showIssues() }
    }

    // --- Refresh ----------------------------------------------------------------

    fun show(page: Page, state: EngineState, live: LogicLive) {
        this.page = page
        val build = viewModel.logicBuild
        val rules = viewModel.project.value?.rulePages ?: emptyList()
        // The position is 1-based: the third rule page gives 3. If the page is not among
        // rulePages, indexOfFirst gives -1, so the order shown is 0.
        val order = rules.indexOfFirst { it.id == page.id } + 1

        // The instruction count is null when the build has no stats entry for this page, and
        // header() then leaves out the budget part.
        binding.textRuleOrder.text = header(page, order, rules.size,
            build.stats.firstOrNull { it.pageId == page.id }?.instructions)

        val locked = !viewModel.designAllowed
        // The listener is removed before isChecked is set from the model. Otherwise this sync
        // would fire the handler and call setRuleEnabled on every refresh.
        binding.switchRuleEnabled.setOnCheckedChangeListener(null)
        binding.switchRuleEnabled.isChecked = page.rule.enabled
        binding.switchRuleEnabled.isEnabled = !state.running
        // The lock refusal is applied only while the panel is stopped. While it runs, the switch
        // is already disabled by the line above.
        binding.switchRuleEnabled.refuseWhenLocked(locked && !state.running, sayLocked)
        // The handler captures the page id from this show() call. setRuleEnabled returns false
        // when it refuses the change.
        binding.switchRuleEnabled.setOnCheckedChangeListener { button, checked ->
            // A refused change undoes the tap and says why.
            if (viewModel.setRuleEnabled(page.id, checked)) {
                if (checked) warnOnline()
            } else {
                // Setting the switch back to its old state undoes the tap on screen when the model
                // did not take the change.
                button.isChecked = !checked
                sayLocked()
            }
        }

        // Blocking issues count as errors. Every other issue of the page counts as a warning.
        val issues = build.issuesFor(page.id)
        val errors = issues.count { it.blocking }
        val warnings = issues.size - errors
        // The first matching case wins, so the order matters. For example, with the panel running
        // but rules stopped, the line says not running even when the page has errors. With the
        // panel stopped and the rule off, it says off whatever issues exist.
        val (status, color) = when {
            // Live status is shown only when the panel runs, rules run, the rule is enabled and
            // the page id appears among the build's compiled rule pages.
            state.running && viewModel.rulesRunning && page.rule.enabled &&
                page.id in build.rulePages.values -> {
                // Faults are keyed by page id. A fault message replaces the running text and turns
                // the colour to error.
                val fault = live.faults[page.id]
                (fault?.let { context.getString(R.string.rule_status_fault, it) }
                    ?: context.getString(R.string.rule_status_running)) to
                        (if (page.id in live.faults) R.color.status_error else R.color.status_ok)
            }
            state.running -> context.getString(R.string.rule_status_not_running) to R.color.status_idle
            !page.rule.enabled -> context.getString(R.string.rule_status_off) to R.color.status_idle
            // The plural form is chosen by the error count. The format then receives both the
            // error and the warning counts.
            errors > 0 -> context.resources.getQuantityString(R.plurals.rule_status_errors, errors, errors, warnings) to
                    R.color.status_error
            // This case is reached only when this page has no blocking issue of its own but the
            // build as a whole reports some, so the page is shown as held.
            build.blockingIssues.isNotEmpty() -> context.getString(R.string.rule_status_held) to
                    R.color.status_warning
            warnings > 0 -> context.resources.getQuantityString(R.plurals.rule_status_warnings, warnings, warnings) to
                    R.color.status_warning
            page.rule.blocks.isEmpty() -> context.getString(R.string.rule_status_empty) to R.color.status_idle
            else -> context.getString(R.string.rule_status_ready) to R.color.status_ok
        }
        binding.textRuleStatus.text = status
        binding.textRuleStatus.setTextColor(ContextCompat.getColor(context, color))

        // The empty hint appears only when the rule has no blocks, and its wording differs when
        // the design is locked.
        binding.textBlocksEmpty.visibility = if (page.rule.blocks.isEmpty()) View.VISIBLE else View.GONE
        binding.textBlocksEmpty.setText(
            if (locked) R.string.rule_empty_locked else R.string.rule_empty)
        binding.buttonAddBlock.visibility =
            if (state.running || locked) View.GONE else View.VISIBLE

        // Logic tags keyed by id. The map is empty when no project is loaded, so tag names then
        // fall back to "???".
        val tags = viewModel.project.value?.let { LogicTargets.tagsOf(it) } ?: emptyMap()
        // Card lines get live values only when both the panel and the rules are running. statusOf
        // receives the raw live entry and applies the same check itself.
        val showLive = state.running && viewModel.rulesRunning
        adapter.submitList(page.rule.blocks.map { block ->
            val blockLive = if (showLive) live.blocks[block.id] else null
            // Every field feeds the data-class equality that the diff uses. A change in the text,
            // status, live data, stubs, dimming or lock rebinds the card.
            BlockRow(
                block = block,
                lines = describe(block, page, tags, state, showLive, blockLive),
                status = statusOf(block, page, tags, build.issuesFor(page.id, block.id),
                    live.blocks[block.id], state.running, showLive),
                live = blockLive,
                stubs = stubsOf(block),
                dimmed = !block.enabled || !page.rule.enabled,
                locked = locked
            )
        })
    }

    /** How many input stubs the block's symbol draws. */
    private fun stubsOf(block: LogicBlock): Int = when (block.kind) {
        // The return value is an exhaustive when over BlockKind, so adding a kind fails to compile
        // until it gets a branch here. Logic gates draw one stub per input, and math blocks draw
        // one per formula letter.
        BlockKind.LOGIC -> block.inputs.size
        BlockKind.MATH -> RuleText.lettersOf(block).size
        BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS ->
            RuleText.rolesOf(block).size
    }

    /**
     * The rule's position and block count, then its instruction budget; the
     * budget turns to the warning colour once it exceeds the device's limit.
     */
    private fun header(page: Page, order: Int, total: Int, instructions: Int?): CharSequence {
        // Formatted with the 1-based order, the number of rule pages and the number of blocks on
        // this page.
        val line = context.getString(R.string.rule_order, order, total, page.rule.blocks.size)
        if (instructions == null) return line
        // The ceiling is taken from the fixed LogicProfile.TM2802_V1.
        val ceiling = LogicProfile.TM2802_V1.maxInstructionsPerRule
        // The start index marks where the budget text begins, so only that part is coloured and
        // the order text keeps its normal colour.
        val builder = SpannableStringBuilder(line).append(" \u00b7 ")
        val start = builder.length
        builder.append(context.getString(R.string.logic_rule_size, instructions, ceiling))
        // The comparison is strict. With 100 instructions against a ceiling of 100 the text stays
        // plain, and 101 turns it to the warning colour.
        if (instructions > ceiling) {
            builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.status_warning)),
                start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /** The card's sentences: inputs first, then actions. No engine work here. */
    private fun describe(
        block: LogicBlock, page: Page, tags: Map<String, LogicTag>,
        state: EngineState, running: Boolean, live: BlockLive?
    ): String {
        // The running flag passed here is showLive, so the card text includes tag values only
        // while rules run.
        val words = CardWords(page, tags, state, running, live)
        return when (block.kind) {
            BlockKind.LOGIC -> words.logic(block)
            BlockKind.MATH -> words.math(block)
            BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS ->
                words.stateful(block)
        }
    }

    /**
     * The status line under a card: the live result while rules run, otherwise
     * the block's build issues or whether it is ready.
     */
    private fun statusOf(
        block: LogicBlock, page: Page, tags: Map<String, LogicTag>,
        issues: List<LogicIssue>, live: BlockLive?, panelRunning: Boolean,
        rulesRunning: Boolean
    ): Pair<String, Int> {
        // A disabled block says off before anything else, even while live data exists for it.
        if (!block.enabled) return context.getString(R.string.block_status_off) to R.color.status_idle
        // This path covers no live data: rules stopped, or the engine has no entry for this block.
        if (!rulesRunning || live == null) {
            // Panel running without rules → not running. Build problem → say it.
            // Otherwise say ready, or off when the rule is off.
            return when {
                // The panel is running but no live entry is shown, so the block is reported as not
                // running, whatever build issues it has.
                panelRunning -> context.getString(R.string.block_status_not_running) to R.color.status_idle
                else -> {
                    // The first error is preferred. When there is no error, the first issue of any
                    // kind is used. For example, issues [warning A, error B] show B in the error
                    // colour.
                    val issue = issues.firstOrNull { it.isError } ?: issues.firstOrNull()
                    if (issue != null) issue.message to (
                            if (issue.isError) R.color.status_error else R.color.status_warning)
                    else context.getString(
                        if (page.rule.enabled) R.string.block_status_ready
                        else R.string.rule_status_off) to R.color.status_idle
                }
            }
        }
        // The block's result: true/false, or the computed value for math.
        val result = when (block.kind) {
            // Blocks with a true/false result show it. The result stays null when the engine has
            // not produced one.
            BlockKind.LOGIC, BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH,
            BlockKind.HYSTERESIS ->
                live.result?.let { if (it) context.getString(R.string.block_result_true)
                    else context.getString(R.string.block_result_false) }
            BlockKind.MATH -> live.value?.let {
                context.getString(R.string.logic_math_result, RuleText.value(it))
            }
        }
        // Progress of a running timer or counter.
        val progress = when (block.kind) {
            // Progress appears only for timers with an elapsed time and counters with a count. The
            // other kinds give null.
            BlockKind.TIMER -> live.elapsedMs?.let { RuleText.timerProgress(block, it, live.towardsTime2, tags) }
            BlockKind.COUNTER -> live.count?.let { RuleText.counterProgress(block, it, tags) }
            BlockKind.LOGIC, BlockKind.MATH, BlockKind.LATCH, BlockKind.HYSTERESIS -> null
        }
        // Null parts are dropped. When neither part exists, the condition is an empty string,
        // which the manual prefix below handles.
        val condition = listOfNotNull(result, progress).joinToString("  \u00b7  ")
        // Active: a true result, or a computed value for blocks without one.
        val active = if (block.kind.hasResult) live.result == true else live.value != null

        val (status, color) = when (live.state) {
            BlockState.WAITING -> context.getString(R.string.block_status_waiting) to R.color.status_idle
            // An OK block is green only when active. An OK block with a false result stays in the
            // idle colour.
            BlockState.OK -> condition to (if (active) R.color.status_ok else R.color.status_idle)
            // The no-data text names the block's no-data policy, or for math blocks whether an
            // error falls back or holds. The condition follows it.
            BlockState.NO_DATA -> context.getString(
                R.string.block_status_no_data,
                when (block.kind) {
                    BlockKind.LOGIC, BlockKind.TIMER, BlockKind.COUNTER,
                    BlockKind.LATCH, BlockKind.HYSTERESIS -> block.noData.label
                    BlockKind.MATH -> context.getString(
                        if (block.math.onError == MathPolicy.FALLBACK)
                            R.string.logic_math_error_fallback else R.string.logic_math_error_hold)
                }) + "  $condition" to R.color.status_warning
            BlockState.FAULT -> context.getString(R.string.block_status_fault) to R.color.status_error
            BlockState.OFF -> context.getString(R.string.block_status_not_running) to R.color.status_idle
        }
        // A block in manual mode says so in front of its status.
        var text = status
        // In manual mode an empty status becomes the bare manual text. Otherwise the status is
        // wrapped in the manual format.
        if (live.manual) {
            text = when {
                status.isEmpty() -> context.getString(R.string.logic_status_manual_only)
                else -> context.getString(R.string.logic_status_manual, status)
            }
        }
        // The write follows the status: a failed action's write first, else the
        // block's own write unless it is in manual mode. Any failed write turns
        // the line into an error.
        val failedAction = live.actions.firstOrNull { it.failed }
        // A failed action's write wins. The block's own write is left out in manual mode.
        val write = failedAction?.write ?: live.write?.takeUnless { live.manual }
        val tail = write?.let { "  \u00b7  $it" } ?: ""
        // Any failed write forces the error colour, whatever the block state chose.
        return if (live.writeFailed || failedAction != null) {
            (text + tail) to R.color.status_error
        } else {
            (text + tail) to (if (live.manual && color != R.color.status_error) {
                R.color.status_warning
            } else color)
        }
    }

    // --- Editing ----------------------------------------------------------------

    private fun refuseWhileRunning(): Boolean {
        // Returns true, after a toast, when the panel is running. Callers stop on true.
        if (!viewModel.isRunning) return false
        toast(context.getString(R.string.hint_stop_before_rules))
        return true
    }

    /**
     * Returns true, after sayLocked, when the design may not be changed.
     */
    private fun refuseWhileLocked(): Boolean {
        if (viewModel.designAllowed) return false
        sayLocked()
        return true
    }

    /** A design change that returned false was refused because the design is locked; say so. */
    internal fun edited(applied: Boolean): Boolean {
        // Passes the result through, so callers can chain it and still report a refusal.
        if (!applied) sayLocked()
        return applied
    }

    /**
     * Collects what the editor sheets need from the current project. When no project is loaded, it
     * uses empty maps, lists and contexts.
     */
    private fun env(page: Page, block: LogicBlock): BlockEditorSheet.Env {
        val project = viewModel.project.value
        val tags = project?.let { LogicTargets.tagsOf(it) } ?: emptyMap()
        val other = project?.let { LogicTargets.alsoWrittenByWidgets(it) } ?: OtherWrites.NONE
        val logicContext = project?.let { RuleRefs.contextOf(it) } ?: LogicContext()
        // Predecessors at this moment: inputs of the block being edited must
        // not see itself or anything below it.
        val index = page.rule.blocks.indexOfFirst { it.id == block.id }
        return BlockEditorSheet.Env(
            tags = viewModel.allTags,
            servers = viewModel.servers,
            logicTags = tags,
            blocksAbove = page.rule.blocks.take(
                if (index < 0) page.rule.blocks.size else index),
            issuesFor = { candidate: LogicBlock ->
                LogicCompiler.checkBlock(page, candidate, project, tags, other, logicContext)
            },
            pages = project?.monitoringPages ?: emptyList(),
            phones = viewModel.phoneBook,
            messages = viewModel.messages,
            hasTelephony = viewModel.canSendSms(),
            maySendSms = { viewModel.hasSmsPermission() },
            requestSms = requestSmsPermission
        )
    }

    /** "+" opens a palette, not a form: pick what to place, then edit it. */
    private fun addBlock() {
        // The lock check runs first, so when the design is locked and the panel is running, only
        // the locked message appears.
        val page = page ?: return
        if (refuseWhileLocked() || refuseWhileRunning()) return
        // The palette sheet is built fresh on each tap. Its add button is hidden because picking a
        // row is the only way to add.
        val library = SheetListBinding.inflate(LayoutInflater.from(context))
        val sheet = ManagerSheets.expandedSheet(context, library.root)
        library.textTitle.setText(R.string.title_block_library)
        library.textSubtitle.setText(R.string.hint_block_library)
        library.buttonAdd.visibility = View.GONE
        library.buttonClose.setOnClickListener { sheet.dismiss() }
        // One row per block kind.
        for (kind in BlockKind.entries) {
            val (icon, title, subtitle) = when (kind) {
                BlockKind.LOGIC -> Triple(R.drawable.ic_page_rule,
                    R.string.block_logic_gate, R.string.block_logic_gate_detail)
                BlockKind.MATH -> Triple(R.drawable.ic_block_math,
                    R.string.logic_block_math, R.string.logic_block_math_detail)
                BlockKind.TIMER -> Triple(R.drawable.ic_block_timer,
                    R.string.logic_block_timer, R.string.logic_block_timer_detail)
                BlockKind.COUNTER -> Triple(R.drawable.ic_block_counter,
                    R.string.logic_block_counter, R.string.logic_block_counter_detail)
                BlockKind.LATCH -> Triple(R.drawable.ic_block_latch,
                    R.string.logic_block_latch, R.string.logic_block_latch_detail)
                BlockKind.HYSTERESIS -> Triple(R.drawable.ic_block_hysteresis,
                    R.string.logic_block_hysteresis, R.string.logic_block_hysteresis_detail)
            }
            // fresh(kind) runs inside the lambda, so a block id is taken from the view model only
            // when a row is actually picked.
            sheet.addBlockRow(library, icon, title, subtitle) { open(page, fresh(kind), saveNewBlock(page)) }
        }
        sheet.show()
    }

    private fun BottomSheetDialog.addBlockRow(
        library: SheetListBinding, icon: Int, title: Int, subtitle: Int, onPick: () -> Unit
    ) {
        // Inflated straight into the sheet's rows container (attach is true). The edit and delete
        // buttons of the shared row layout are hidden.
        val row = ItemSheetRowBinding.inflate(LayoutInflater.from(this@RulePageController.context), library.rows, true)
        row.icon.setImageResource(icon)
        row.textTitle.setText(title)
        row.textSubtitle.setText(subtitle)
        row.buttonEdit.visibility = View.GONE
        row.buttonDelete.visibility = View.GONE
        // The palette closes before the editor for the picked kind opens.
        row.root.setOnClickListener { dismiss(); onPick() }
    }

    /**
     * Builds an unsaved block with a new id. It reaches the page only through the save callback.
     */
    private fun fresh(kind: BlockKind): LogicBlock {
        val id = viewModel.newBlockId()
        return when (kind) {
            // A new gate starts as AND with two empty inputs.
            BlockKind.LOGIC -> LogicBlock(id = id, gate = LogicGate.AND,
                inputs = listOf(LogicInput(), LogicInput()), actions = BlockActions())
            // A math block starts from the LogicBlock defaults apart from its kind.
            BlockKind.MATH -> LogicBlock(id = id, kind = BlockKind.MATH)
            // One empty input per role of the kind.
            BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS ->
                LogicBlock(id = id, kind = kind,
                    inputs = List(kind.roles.size) { LogicInput() },
                    actions = BlockActions(),
                    timer = TimerSpec(), counter = CounterSpec(),
                    hysteresis = HysteresisSpec())
        }
    }

    /** Opens the editor that fits the block's kind. */
    private fun open(page: Page, block: LogicBlock, onSave: (LogicBlock) -> Unit) {
        // Each kind goes to its own editor sheet. All of them receive the same env and save
        // callback.
        when (block.kind) {
            BlockKind.LOGIC -> BlockEditorSheet.show(context, env(page, block), block, onSave)
            BlockKind.MATH -> MathEditorSheet.show(context, env(page, block), block, onSave)
            BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH, BlockKind.HYSTERESIS ->
                StateBlockEditorSheet.show(context, env(page, block), block, onSave)
        }
    }

    // Saving a new block reports a refused change like any other edit.
    private fun saveNewBlock(page: Page): (LogicBlock) -> Unit =
        RulePageControllerAddBlock(this, page)

    /**
     * Saving sends the whole edited block to updateBlock. A false result says locked.
     */
    private fun edit(block: LogicBlock) {
        val page = page ?: return
        if (refuseWhileLocked() || refuseWhileRunning()) return
        open(page, block) { edited(viewModel.updateBlock(page.id, it)) }
    }

    /**
     * Builds the card's menu. Its captions and handlers are taken from the same list, so a row's
     * index picks its handler.
     */
    private fun menu(block: LogicBlock) {
        val page = page ?: return
        if (refuseWhileLocked() || refuseWhileRunning()) return
        // Captions and handlers are kept together, one pair per row.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        fun item(title: Int, onClick: () -> Unit) { items += context.getString(title) to onClick }
        item(R.string.action_edit) { edit(block) }
        item(R.string.action_duplicate) {
            // A refused duplicate says why when the design is locked.
            if (viewModel.duplicateBlock(page.id, block.id) == null && !viewModel.designAllowed) {
                sayLocked()
            }
        }
        // The caption and the new value both come from the block's current enabled flag.
        item(if (block.enabled) R.string.action_switch_off else R.string.action_switch_on) {
            edited(viewModel.setBlockEnabled(page.id, block.id, !block.enabled))
        }
        // Move up appears only when the block is not first, and move down only when it is not
        // last. A missing block gives -1, which hides move up.
        val position = page.rule.blocks.indexOfFirst { it.id == block.id }
        if (position > 0) item(R.string.action_move_up) {
            // moveBlock returns a message or null. Only a message is shown as a toast.
            viewModel.moveBlock(page.id, block.id, up = true)?.let(toast)
        }
        if (position < page.rule.blocks.lastIndex) item(R.string.action_move_down) {
            viewModel.moveBlock(page.id, block.id, up = false)?.let(toast)
        }
        item(R.string.action_delete) { confirmDelete(page, block) }
        // The dialog passes the tapped row's index, which selects the matching handler from items.
        MaterialAlertDialogBuilder(context)
            .setTitle(block.displayName)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .show()
    }

    private fun confirmDelete(page: Page, block: LogicBlock) {
        // The view model returns the users, which are joined with commas into the message. An
        // empty list gives the plain confirmation.
        val users = viewModel.blocksUsing(page.id, block.id)
        val message = if (users.isEmpty()) {
            context.getString(R.string.confirm_delete_block_message, block.displayName)
        } else {
            // Name the blocks that use this one.
            context.getString(R.string.confirm_delete_block_used,
                block.displayName, users.joinToString(", "))
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.confirm_delete_block_title)
            .setMessage(message)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                edited(viewModel.deleteBlock(page.id, block.id))
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Tapping the status line lists the issues of the last shown page in one dialog.
     */
    private fun showIssues() {
        val page = page ?: return
        // Sorting on the negated flag puts blocking issues first, since false sorts before true.
        // The sort is stable, so order within each group is kept.
        val issues = viewModel.logicBuild.issuesFor(page.id).sortedBy { !it.blocking }
        // Nothing opens when the page has no issues.
        if (issues.isEmpty()) return
        // An issue whose block id is not on this page, or that has none, gets no name prefix.
        val names = page.rule.blocks.associate { it.id to it.displayName }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.title_rule_issues)
            .setMessage(issues.joinToString("\n\n") { issue ->
                val owner = issue.blockId?.let { names[it] }?.let { "$it: " } ?: ""
                // The label follows isError, while the sort above follows blocking.
                val kind = context.getString(
                    if (issue.isError) R.string.issue_error else R.string.issue_warning)
                "$kind \u2014 $owner${issue.message}"
            })
            .setPositiveButton(R.string.action_close, null)
            .show()
    }

    // --- Adapter ----------------------------------------------------------------

    /** One card's content; equality decides when a card is rebound. */
    private data class BlockRow(
        val block: LogicBlock, val lines: String,
        val status: Pair<String, Int>, val live: BlockLive?, val stubs: Int,
        val dimmed: Boolean, val locked: Boolean
    )

    /**
     * Holds one card binding. bind() rewrites every view from the row, so a reused holder keeps
     * nothing from its previous block.
     */
    private inner class BlockHolder(val card: ItemLogicBlockBinding) : RecyclerView.ViewHolder(card.root) {

        fun bind(row: BlockRow) {
            val block = row.block
            card.symbol.gate = block.gate
            card.symbol.label = RuleText.symbolOf(block)
            // The symbol draws at least one stub. For example, a math block whose formula uses no
            // letters still draws one.
            card.symbol.inputCount = row.stubs.coerceAtLeast(1)
            when (block.kind) {
                BlockKind.MATH -> {
                    // Math cards draw no input states and no true/false result.
                    card.symbol.inputStates = emptyList()
                    card.symbol.result = null
                }
                BlockKind.LOGIC, BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH -> {
                    card.symbol.inputStates = row.live?.inputs ?: emptyList()
                    card.symbol.result = row.live?.result
                }
                // Hysteresis shows its result but not its input states.
                BlockKind.HYSTERESIS -> {
                    card.symbol.inputStates = emptyList()
                    card.symbol.result = row.live?.result
                }
            }
            card.symbol.dimmed = row.dimmed

            card.textTitle.text = block.displayName
            // The second line states the kind, and each kind has its own wording when the block is
            // off.
            card.textGate.text = when (block.kind) {
                BlockKind.MATH -> context.getString(
                    if (block.enabled) R.string.logic_math_gate_line else R.string.logic_math_gate_line_off,
                    row.stubs)
                BlockKind.HYSTERESIS, BlockKind.TIMER, BlockKind.COUNTER, BlockKind.LATCH -> {
                    val kind = RuleText.kindLine(block)
                    if (block.enabled) kind else context.getString(R.string.logic_state_line_off, kind)
                }
                BlockKind.LOGIC -> context.getString(
                    if (block.enabled) R.string.block_gate_line else R.string.block_gate_line_off,
                    block.gate.label, block.inputs.size)
            }
            card.textLines.text = row.lines
            card.textStatus.text = row.status.first
            card.textStatus.setTextColor(ContextCompat.getColor(context, row.status.second))
            // Dimmed cards, for a block or rule that is off, are drawn at 60% opacity.
            card.root.alpha = if (row.dimmed) 0.6f else 1f
            // The listeners are set again on every bind, so they always act on the block this card
            // now shows.
            card.root.setOnClickListener { edit(block) }
            card.buttonMore.setOnClickListener { menu(block) }
            // The menu is hidden while the design is locked.
            card.buttonMore.visibility = if (row.locked) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Rows are diffed with DIFF from the companion, matched by block id.
     */
    private inner class BlockAdapter : ListAdapter<BlockRow, BlockHolder>(DIFF) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BlockHolder(ItemLogicBlockBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: BlockHolder, position: Int) =
            holder.bind(getItem(position))
    }

    /** The card's words: what is connected, with its live value, and what it does. */
    private inner class CardWords(
        val page: Page, val tags: Map<String, LogicTag>,
        val state: EngineState, val running: Boolean,
        val live: BlockLive?
    ) {
        /**
         * Unknown tag ids are shown as "???".
         */
        fun tagName(id: String) = tags[id]?.name ?: "???"

        /**
         * Gives "  = 23" when the tag's read widget holds 23. It gives nothing when rules are
         * stopped or the widget has no value.
         */
        fun liveValue(id: String): String {
            if (!running) return ""
            val current = state.widgets[LogicTargets.readId(id)]?.value ?: return ""
            return "  = $current"
        }

        /** A comparison's words: a range, against another tag, or against a constant. */
        private fun comparison(prefix: String, input: LogicInput, tag: Boolean): String = when {
            // BETWEEN uses its own wording, and every other range operator uses the outside
            // wording.
            input.op.isRange -> context.getString(
                if (input.op == CompareOp.BETWEEN) R.string.logic_line_between else R.string.logic_line_outside,
                prefix, LogicCompiler.plain(input.constant), LogicCompiler.plain(input.constantHigh))
            tag -> "$prefix ${input.op.symbol} ${tagName(input.operandTagId)}"
            else -> "$prefix ${input.op.symbol} ${LogicCompiler.plain(input.constant)}"
        }

        /**
         * The cases are tried in order: a block value being compared, a block's output, an unset
         * tag, a bit tag, and finally a tag comparison with its live value.
         */
        fun input(input: LogicInput): String {
            val shape = RuleText.shapeOf(input, tags, page.rule.blocks)
            return when {
                shape == InputShape.VALUE -> {
                    val source = page.rule.block(input.blockId)?.displayName ?: "???"
                    comparison(source, input, false)
                }
                input.source == InputSource.BLOCK -> context.getString(
                    if (input.invert) R.string.block_line_not_block else R.string.block_line_block,
                    page.rule.block(input.blockId)?.displayName ?: "???")
                input.tagId.isEmpty() -> context.getString(R.string.block_line_unset)
                shape == InputShape.BIT -> {
                    val stored = tagName(input.tagId)
                    val word = if (input.invert) R.string.block_line_bit_off else R.string.block_line_bit_on
                    context.getString(word, stored) + liveValue(input.tagId)
                }
                else -> comparison(tagName(input.tagId), input, input.comparesWithTag) + liveValue(input.tagId)
            }
        }

        /** An input read as a number: its source block, or its tag with the live value. */
        fun number(input: LogicInput): String =
            if (input.source == InputSource.BLOCK) {
                val source = page.rule.block(input.blockId)
                // A result block names its output; an arithmetic block names its value.
                if (source == null) "???" else context.getString(
                    if (source.kind.hasResult) R.string.block_line_block
                    else R.string.logic_line_source_value, source.displayName)
            } else if (input.tagId.isEmpty()) context.getString(R.string.block_line_unset)
            else tagName(input.tagId) + liveValue(input.tagId)

        /** An input shown with the value the block last compared, when it has one. */
        fun compared(input: LogicInput): String {
            // Without a value the block last read, this falls back to number(). With one, the last
            // read value replaces the tag's live value.
            val held = live?.valueIn ?: return number(input)
            val source = if (input.source == InputSource.BLOCK) number(input) else tagName(input.tagId)
            return "$source  = ${RuleText.value(held)}"
        }

        /**
         * Appends the outcome of a write after a separator. It gives an empty string when there is
         * nothing to add.
         */
        fun written(tagId: String, result: String?): String {
            // In manual mode only internal tags are written; anything else says
            // it was not written.
            val line = when {
                // In manual mode, writes to tags that are not internal (or not known) are shown as
                // not written, instead of the reported result.
                live?.manual == true && tags[tagId]?.internal != true ->
                    context.getString(R.string.logic_manual_not_written)
                else -> result
            }
            return line?.let { "  \u00b7  $it" } ?: ""
        }

        /**
         * Gives one line per action, grouped under THEN and then ELSE, with live write outcomes
         * when they are available.
         */
        fun actions(block: LogicBlock): List<String> {
            val project = viewModel.project.value
            val phoneBook = project?.phoneBook ?: emptyList()
            val pages = project?.monitoringPages ?: emptyList()
            val lines = mutableListOf<String>()
            // Descriptions and outcomes are keyed by branch and position: two
            // actions of the same kind are two entries, not one.
            val (then, otherwise) = block.actionLists(tags)
            // The first action of a branch carries the branch's word; the rest
            // are indented under it.
            fun branch(branch: Branch, actions: List<LogicAction>, label: Int) {
                if (actions.isEmpty()) return
                // Outcomes are matched on both branch and index within the branch, so the second
                // of two alike actions gets its own result.
                val described = actions.mapIndexed { index, action ->
                    val outcome = live?.actions?.firstOrNull { it.branch == branch && it.index == index }
                    RuleText.action(action, tags, phoneBook, pages) + when {
                        // Only actions that write a tag show the write.
                        !action.kind.writesTag -> ""
                        else -> written(action.tagId, outcome?.write)
                    }
                }
                // Only the first line carries the branch word. The rest start with the
                // CONTINUATION indent.
                lines += context.getString(label, described.first())
                described.drop(1).forEach { lines += CONTINUATION + it }
            }
            branch(Branch.THEN, then, R.string.logic_line_then)
            branch(Branch.ELSE, otherwise, R.string.logic_line_else)
            // A block with no actions says so.
            if (lines.isEmpty()) lines += context.getString(R.string.logic_line_no_actions)
            return lines
        }

        // The manual note and the no-data policy line, shared by all block kinds.
        fun tail(block: LogicBlock): List<String> = listOfNotNull(
            RuleText.manual(block, tags),
            if (block.noData == NoDataPolicy.OUTPUT_FALSE) null
            else context.getString(R.string.block_line_no_data, block.noData.label))

        /**
         * A gate card lists one bullet per input, then the actions, then the tail.
         */
        fun logic(block: LogicBlock): String =
            (block.inputs.map { "\u2022 ${input(it)}" } + actions(block) + tail(block))
                .joinToString("\n")

        /** Timer, counter, latch or hysteresis: one line per role, then settings and actions. */
        fun stateful(block: LogicBlock): String {
            val lines = mutableListOf<String>()
            // One line per role; optional roles left unset are skipped.
            for (role in RuleText.rolesOf(block)) {
                // The slot is found by the role's index in kind.roles. A missing slot reads as a
                // blank input.
                val input = block.inputs.getOrNull(block.kind.roles.indexOf(role)) ?: LogicInput()
                // An unset input is skipped only when its role is optional. Unset required roles
                // still show as unset.
                if (!input.isSet && RuleText.isOptional(block.kind, role)) continue
                // The compared value also shows what the block last read.
                val text = if (role == InputRole.VALUE) compared(input) else input(input)
                lines += "\u2022 " + context.getString(R.string.logic_line_role, role.label, text)
            }
            // Each stateful kind adds its own settings line. Latch has none.
            when (block.kind) {
                BlockKind.TIMER -> lines += RuleText.times(block, tags)
                BlockKind.COUNTER -> lines += RuleText.preset(block, tags)
                BlockKind.HYSTERESIS -> lines += RuleText.limits(block, tags)
                BlockKind.LOGIC, BlockKind.MATH, BlockKind.LATCH -> {}
            }
            lines += actions(block)
            // The value output line is added only when RuleText gives one.
            RuleText.valueOutput(block, tags)?.let { lines += it }
            lines += tail(block)
            return lines.joinToString("\n")
        }

        /** Math block: the formula, its inputs, the run condition and where the result goes. */
        fun math(block: LogicBlock): String {
            // Builds a math card: the formula, one line per letter, the run condition, the output
            // and the fallback.
            val math = block.math
            // A formula that parses is shown in its pretty form. An empty one that fails to parse
            // shows "???".
            val pretty = when (val parse = Formula.parse(math.formula)) {
                is FormulaParse.Ok -> parse.pretty
                // A formula that does not parse is shown as the user left it.
                is FormulaParse.Error -> math.formula.trim().ifEmpty { "???" }
            }
            val lines = mutableListOf(context.getString(R.string.logic_math_pretty, pretty))
            // Each slot index gives both the input at that position and its letter from
            // MathSpec.letter.
            RuleText.lettersOf(block).forEach { slot ->
                val source = block.inputs.getOrNull(slot) ?: LogicInput()
                // Only the letters the formula uses get a line.
                lines += "\u2022 " + context.getString(R.string.logic_line_math_input,
                    MathSpec.letter(slot).toString(), number(source))
            }
            // The condition line appears only for RunWhen.WHILE. It uses the same block and bit
            // wording as gate inputs.
            if (math.runWhen == RunWhen.WHILE) {
                val gate = math.condition
                val condition = when {
                    gate.source == InputSource.BLOCK -> context.getString(
                        if (gate.invert) R.string.block_line_not_block else R.string.block_line_block,
                        page.rule.block(gate.blockId)?.displayName ?: "???")
                    gate.tagId.isEmpty() -> context.getString(R.string.block_line_unset)
                    else -> context.getString(
                        if (gate.invert) R.string.block_line_bit_off else R.string.block_line_bit_on,
                        tagName(gate.tagId))
                }
                lines += context.getString(R.string.logic_line_math_while, condition)
            }
            val live = live
            // A math block that writes names its output tag and adds the write outcome. Otherwise
            // the card says it has no output.
            val output = if (math.writes) {
                tagName(math.outputTagId) + written(math.outputTagId, live?.write)
            } else context.getString(R.string.block_line_out_none)
            lines += "\u2192 $output"
            // The fallback value is shown only under the FALLBACK error policy.
            if (math.onError == MathPolicy.FALLBACK) {
                lines += context.getString(R.string.logic_line_math_fallback,
                    LogicCompiler.plain(math.fallback))
            }
            // The manual note, as on other blocks.
            RuleText.manual(block, tags)?.let { lines += it }
            return lines.joinToString("\n")
        }
    }

    companion object {
        /**
         * Items match by block id. Contents match by full data-class equality, so any change to
         * the text, status or live data rebinds the card.
         */
        private val DIFF = object : DiffUtil.ItemCallback<BlockRow>() {
            override fun areItemsTheSame(oldItem: BlockRow, newItem: BlockRow) =
                oldItem.block.id == newItem.block.id

            override fun areContentsTheSame(oldItem: BlockRow, newItem: BlockRow) =
                oldItem == newItem
        }

        // Indent of an action line under its branch word.
        private const val CONTINUATION = "      "
    }
}
