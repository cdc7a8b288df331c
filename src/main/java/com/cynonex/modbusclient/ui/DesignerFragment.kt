package com.cynonex.modbusclient.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListPopupWindow
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.cynonex.modbusclient.BitBehaviour
import com.cynonex.modbusclient.EngineState
import com.cynonex.modbusclient.Features
import com.cynonex.modbusclient.LicenceRefusal
import com.cynonex.modbusclient.ListItem
import com.cynonex.modbusclient.MainViewModel
import com.cynonex.modbusclient.PanelClock
import com.cynonex.modbusclient.ProjectImage
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.SelectionTools
import com.cynonex.modbusclient.ShapeMode
import com.cynonex.modbusclient.SliderWritePacer
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.WidgetState
import com.cynonex.modbusclient.WidgetValidator
import com.cynonex.modbusclient.databinding.CanvasWidgetBinding
import com.cynonex.modbusclient.databinding.DialogSelectionGeometryBinding
import com.cynonex.modbusclient.databinding.DialogSelectionScaleBinding
import com.cynonex.modbusclient.databinding.FragmentDesignerBinding
import com.cynonex.modbusclient.databinding.ItemListOptionBinding
import com.cynonex.modbusclient.label
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The designer: the canvas where widgets are placed and edited, and where a
 * project is run.
 */
class DesignerFragment : Fragment(), CanvasView.Listener {

    var _binding: FragmentDesignerBinding? = null
    /**
     * This throws between onDestroyView and the next onCreateView. Code that may run then reads
     * _binding instead.
     */
    private val binding get() = _binding!!

    internal val viewModel: MainViewModel by activityViewModels()

    private lateinit var renderer: WidgetRenderer

    /** Persistent widget views, keyed by widget id, reused across state changes. */
    private val widgetViews = mutableMapOf<String, View>()

    /** The signature of the last built canvas, to know when to rebuild vs. update. */
    internal var renderedSignature: String? = null

    /** The status lamp on the connection button. */
    private lateinit var lamp: ConnectionLamp

    /** The open connections sheet, if any. */
    internal var connections: ConnectionsSheet.Handle? = null

    /** Drives the designer's logic-rule pages. */
    private lateinit var rules: RulePageController

    /** Permission to send text messages, asked for by the rule pages. */
    internal val smsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted && _binding != null) toast(getString(R.string.logic_sms_permission_denied))
    }

    /**
     * pictureRequest is an instance field and is not saved. If the fragment was recreated while
     * the picker was open, the result arrives with null callbacks and is dropped.
     */
    private val picturePicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        val callbacks = pictureRequest
        // This is cleared before importing, so a request is answered at most once.
        pictureRequest = null
        if (uri != null && callbacks != null) importPicture(uri, callbacks.first, callbacks.second)
    }

    /** The callbacks of the open picture request. At most one is open. */
    private var pictureRequest: Pair<(ProjectImage) -> Unit, (String) -> Unit>? = null

    /** Paces the design-lock notice, so a burst of refusals is said once. */
    internal val lockNotice = RefusalPacer()

    /** Which phase of its blink the alarm bell is in. */
    internal var bellOn = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentDesignerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The renderer is rebuilt with each new view, since it holds this view's context.
        renderer = WidgetRenderer(requireContext(), viewModel.trends)
            .also { it.pictures = SettingsImageLookup(this) }
        binding.canvas.setListener(this)
        binding.canvas.setEmptyHint(getString(R.string.hint_double_tap))

        binding.buttonMenu.setOnClickListener { showMenu() }
        binding.buttonRun.setOnClickListener { onRunClicked() }
        binding.buttonPages.setOnClickListener { showPages() }
        binding.buttonTools.setOnClickListener { showTools() }
        binding.buttonLock.setOnClickListener { (activity as? MainActivityCallbacks)?.onUnlockDesign() }
        binding.buttonConnection.setOnClickListener { showConnections() }
        binding.buttonAlarms.setOnClickListener { (activity as? MainActivityCallbacks)?.onShowAlarms() }
        lamp = ConnectionLamp(binding.buttonConnection)
        rules = RulePageController(
            requireContext(),
            binding,
            viewModel,
            ToastReference(this),
            WarnOnlineRulesAction(this),
            SmsPermissionRequest(this),
            SayLockedAction(this),
        )
        // The collectors run only while the view is at least STARTED. They are cancelled on stop
        // and started again on start, each emission re-rendering.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.state.collect { state -> render(state) } }
                // A logic change re-renders with the current engine state.
                launch { viewModel.logicLive.collect { render() } }
                launch { viewModel.selection.collect { updateToolsButton() } }
                launch { viewModel.activeAlarms.collect { paintBell(it.size) } }
                // Edits, undo, page changes and the session unlock redraw the canvas while
                // stopped, and the canvas is told the selection.
                launch { observeProject() }
                launch { observeSessionUnlocked() }
                launch { viewModel.currentPageId.collect { render() } }
                launch { viewModel.selection.collect { binding.canvas.setSelection(it) } }
            }
        }
    }

    override fun onDestroyView() {
        stopBellBlink()
        lamp.release()
        connections?.dismiss()
        connections = null
        widgetViews.clear()
        renderedSignature = null
        _binding = null
        super.onDestroyView()
    }

    // region Rendering

    internal fun render(state: EngineState = viewModel.state.value) {
        // render is also called from dialog and sheet callbacks, which can fire after the view is
        // gone.
        val binding = _binding ?: return
        val page = viewModel.currentPage ?: return
        binding.buttonPages.text = page.name
        binding.buttonPages.setIconResource(
            if (page.isRule) R.drawable.ic_page_rule else R.drawable.ic_pages,
        )
        updateLockButton()

        // The views are dropped and the signature is cleared, so going back to a canvas page
        // always rebuilds from scratch.
        if (page.isRule) {
            // A rule page has no canvas, so the widget views are dropped.
            if (renderedSignature != null) {
                binding.canvas.removeAllViews()
                widgetViews.clear()
                renderedSignature = null
            }
            binding.canvas.visibility = View.GONE
            binding.ruleBody.visibility = View.VISIBLE
            rules.show(page, state, viewModel.logicLive.value)
            lamp.apply(state)
            connections?.render(state, viewModel.offline)
            if (state.running) announceAlarms()
            updateRunButton(state.running)
            updateToolsButton()
            return
        }

        binding.canvas.visibility = View.VISIBLE
        binding.ruleBody.visibility = View.GONE

        binding.canvas.setBackgroundColor(page.backgroundColor)
        // Editing is off while running or while the lock is on.
        val allowed = viewModel.designAllowed
        binding.canvas.setEditable(!state.running && allowed)
        binding.canvas.setRefusesDesign(!state.running && !allowed)
        applySettings()

        // The signature covers page id, run state and each widget's render signature, for example
        // "p1|false|sigA;sigB". Views are rebuilt only when it changes; otherwise the existing
        // views are just rebound below. The bit preview is not part of it, so callers that change
        // the preview clear renderedSignature to force a rebuild.
        val signature = page.id + "|" + state.running + "|" + page.widgets.joinToString(";", transform = WidgetSignature)
        if (signature != renderedSignature) {
            renderedSignature = signature
            binding.canvas.removeAllViews()
            widgetViews.clear()
            for (widget in page.widgets) {
                val view = renderer.create(widget)
                binding.canvas.addView(view)
                binding.canvas.place(view, widget)
                widgetViews[widget.id] = view
                bindRunTouch(view, widget, state.running)
            }
        }

        // The bit preview is null while running, so a running canvas always shows live values.
        val bitPreview = if (state.running) null else viewModel.bitPreview
        for (widget in page.widgets) {
            val view = widgetViews[widget.id] ?: continue
            // Only bit-driven kinds take the preview. Other kinds get their live state, which is
            // null when none has been read.
            val widgetState = if (bitPreview != null && widget.kind.isBitDriven) {
                // Design-time preview of the on or off look.
                val text = if (bitPreview) "1" else "0"
                WidgetState(value = text, bit = bitPreview)
            } else {
                state.widgets[widget.id]
            }
            renderer.bind(view, widget, widgetState, state.widgets, page, state.running)
            bindTrendMenu(view, widget)
        }

        lamp.apply(state)
        connections?.render(state, viewModel.offline)

        if (state.running) announceAlarms()

        updateRunButton(state.running)
        updateToolsButton()
    }

    // endregion

    // region Menu and ribbon

    private fun showMenu() {
        val callbacks = activity as? MainActivityCallbacks
        val groups = ProjectMenu.groups(
            ProjectMenu.State(
                lock = viewModel.project.value?.designLock,
                sessionUnlocked = viewModel.sessionUnlocked.value,
                licence = viewModel.licence,
                dirty = viewModel.dirty.value,
                mayBeSaved = viewModel.mayBeSaved,
                running = viewModel.isRunning,
                canUndo = viewModel.canUndo,
                canRedo = viewModel.canRedo,
            ),
        )

        // A null row stands for a divider between groups.
        val rows = mutableListOf<Pair<String, () -> Unit>?>()
        groups.forEachIndexed { index, group ->
            if (index > 0) rows.add(null) // Divider
            for (entry in group) rows.add(rowFor(callbacks, entry))
        }

        // The project's name heads the menu, marked when it has unsaved changes.
        val project = viewModel.project.value
        // The fallback title is used only when the whole text is blank. A nameless project with
        // unsaved changes still shows the unsaved marker.
        val title = buildString {
            append(project?.name ?: "")
            if (viewModel.dirty.value) append(" · ").append(getString(R.string.subtitle_unsaved))
        }.ifBlank { getString(R.string.action_menu) }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)

        // A padlock in the title while the design is locked.
        if (!viewModel.designAllowed) dialog.setIcon(R.drawable.ic_lock)

        // A tap on a divider finds a null row and does nothing.
        dialog.setAdapter(MenuRowAdapter(requireContext(), rows)) { _, which ->
            rows.getOrNull(which)?.second?.invoke()
        }.show()
    }

    private fun row(label: Int, action: () -> Unit): Pair<String, () -> Unit> =
        getString(label) to action

    /** The menu's rows, from [ProjectMenu]'s plan. Only the wiring lives here. */
    private fun rowFor(callbacks: MainActivityCallbacks?, entry: MenuEntry): Pair<String, () -> Unit> = when (entry) {
        MenuEntry.SAVE -> row(R.string.action_workspace_save) { callbacks?.onSaveWorkspace() }
        MenuEntry.SAVE_AS -> row(R.string.action_project_save_as) { callbacks?.onSaveProjectAs() }
        MenuEntry.EXPORT -> row(R.string.action_export_project) { callbacks?.onExportProject() }
        MenuEntry.GLOBAL_SETTING -> row(R.string.action_global_setting) { showGlobalSettings() }
        MenuEntry.SERVERS -> row(R.string.action_manage_servers) { showServers() }
        MenuEntry.LOCK_DESIGN -> row(R.string.action_lock_design_menu) { callbacks?.onLockDesign() }
        MenuEntry.DESIGN_LOCK -> row(R.string.action_design_lock_menu) { callbacks?.onDesignLock() }
        MenuEntry.LOCK_NOW -> row(R.string.action_design_lock_now) { callbacks?.onLockDesignNow() }
        MenuEntry.UNLOCK_DESIGN -> row(R.string.action_unlock_design_menu) { callbacks?.onUnlockDesign() }
        MenuEntry.SERVER_ADDRESS -> row(R.string.action_server_address) { callbacks?.onServerAddress() }
        MenuEntry.SITE_PHONES -> row(R.string.action_manage_phones) { callbacks?.onSitePhoneNumbers() }
        MenuEntry.WIDGETS -> row(R.string.action_widget_list) { showWidgetList() }
        MenuEntry.TRAFFIC -> row(R.string.action_show_traffic) { callbacks?.onShowTraffic() }
        MenuEntry.PHONE_BOOK -> row(R.string.action_manage_phones) { showPhoneBook() }
        MenuEntry.MESSAGES -> row(R.string.action_manage_messages) { showMessageLibrary() }
        MenuEntry.BIT_PREVIEW -> row(
            if (viewModel.bitPreview) R.string.action_set_off_state else R.string.action_set_on_state,
        ) { cycleBitPreview() }
        MenuEntry.UNDO -> row(R.string.action_undo, MenuUndoAction(this))
        MenuEntry.REDO -> row(R.string.action_redo, RowForRedoAction(this))
        MenuEntry.EXIT -> row(R.string.action_exit_project) { callbacks?.onExitProject() }
    }

    /** Say the design is locked, with the way to unlock it attached. */
    internal fun sayLocked() {
        val binding = _binding ?: return
        Snackbar.make(binding.root, R.string.design_locked, Snackbar.LENGTH_LONG)
            .setAction(R.string.action_unlock) { (activity as? MainActivityCallbacks)?.onUnlockDesign() }
            .show()
    }

    /** The same notice, but only when the design is locked. */
    internal fun saidIfLocked() {
        if (!viewModel.designAllowed) sayLocked()
    }

    /** Keep the caller's answer, adding the notice when the lock is why it was refused. */
    internal fun edited(applied: Boolean): Boolean {
        if (!applied) saidIfLocked()
        return applied
    }

    /** A design gesture the canvas refused; the notice is paced. */
    override fun onDesignRefused() {
        // Only the first refusal within the pacer's window shows the notice.
        if (lockNotice.offer(PanelClock.elapsedRealtimeMs())) sayLocked()
    }

    /** Whether a design edit may proceed, saying why not when it may not. */
    private fun mayDesign(): Boolean {
        if (viewModel.designAllowed) return true
        sayLocked()
        return false
    }

    /** Flip the preview between the on and off looks, and say which it now is. */
    internal fun cycleBitPreview() {
        val shown = viewModel.flipBitPreview()
        if (shown == null) {
            sayLocked()
            return
        }
        // The preview is not part of the signature, so the rebuild must be forced.
        renderedSignature = null // Rebuild the views for the new preview.
        render()
        toast(getString(if (shown) R.string.state_preview_on else R.string.state_preview_off))
    }

    /** The lock button shows while the design is locked, the tools button otherwise. */
    private fun updateLockButton() {
        val locked = !viewModel.designAllowed
        binding.buttonLock.visibility = if (locked) View.VISIBLE else View.GONE
        binding.buttonTools.visibility = if (locked) View.GONE else View.VISIBLE
    }

    // endregion

    // region Run

    /** Before starting, say which rules will not run, and let the user go ahead without them. */
    private fun onRunClicked() {
        // The checks run only when starting. A stop always goes straight to startOrStop.
        if (!Features.logic && !viewModel.isRunning) {
            val skipped = viewModel.enabledRulePagesNotRun()
            if (skipped > 0) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.title_rules_not_run_here)
                    .setMessage(resources.getQuantityString(R.plurals.rules_not_run_here_message, skipped, skipped))
                    .setPositiveButton(R.string.action_run_anyway) { _, _ -> startOrStop(withRules = false) }
                    .setNegativeButton(R.string.action_cancel, null)
                    .show()
                // The run waits for the dialog, and choosing to go ahead starts without rules.
                return
            }
        }
        if (Features.logic && !viewModel.isRunning) {
            val blocking = viewModel.logicBuild.blockingIssues
            if (blocking.isNotEmpty()) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.title_rules_not_ready)
                    .setMessage(
                        resources.getQuantityString(
                            R.plurals.rules_not_ready_message,
                            blocking.size, blocking.size, blocking.first().message,
                        ),
                    )
                    .setPositiveButton(R.string.action_run_without_rules) { _, _ -> startOrStop(withRules = false) }
                    .setNegativeButton(R.string.action_cancel, null)
                    .show()
                return
            }
        }
        startOrStop(withRules = true)
    }

    private fun startOrStop(withRules: Boolean) {
        viewModel.toggleRun(withRules)
        // The selection is cleared once running, since design selection has no use then.
        if (viewModel.isRunning) viewModel.select(null)
        // This paints at once instead of waiting for the state flow to emit.
        render() // immediate first paint
    }

    fun warnOnlineRules() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.title_online_rules)
            .setMessage(R.string.online_rules_message)
            .setPositiveButton(R.string.action_understood, null)
            .show()
    }

    /** Explain a rule-page add the licence refused. */
    fun showRulePageCap() {
        // A refusal caused by a received project takes precedence. With no rule-page cap in the
        // licence nothing is shown.
        if (saidIfReceived(viewModel.rulePageRefusal())) return
        val licence = viewModel.licence
        val cap = licence.maxDesignRulePages ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.licence_rule_cap_title)
            .setMessage(
                getString(
                    R.string.licence_rule_cap_add_message,
                    licence.label(requireContext()), cap, viewModel.rulePageCount,
                ),
            )
            .setPositiveButton(R.string.action_close, null)
            .show()
    }

    /** The project's widget list. */
    fun showWidgetList() {
        TagListSheet.show(
            context = requireContext(),
            tags = viewModel.allTags,
            servers = viewModel.servers,
            titleRes = R.string.title_widget_list,
            subtitleRes = if (viewModel.designAllowed) R.string.hint_widget_list else R.string.hint_widget_list_locked,
            emptyRes = R.string.widget_list_empty,
            onPick = RevealWidgetAction(this),
        )
    }

    private fun showPages() {
        ManagerSheets.showPages(
            requireContext(),
            PagesGetPagesAction(this),
            PagesCurrentPageIdAction(this),
            ManagerSheets.PageCallbacks(
                PagesOpenPageAction(this),
                PagesUpdatePageAction(this),
                PagesAddPageAction(this),
                PagesDeletePageAction(this),
                PagesNewPageIdAction(this),
                PagesRoomForRulePageAction(this),
                PagesMoveRulePageAction(this),
                PagesSetRuleEnabledAction(this),
                PagesRulePagesAction(this),
                PagesRulesWarningAction(this),
                PagesDesignLockedAction(this),
            ),
        )
    }

    // endregion

    // region Global settings and servers

    fun showGlobalSettings() {
        GlobalSettingsDialog.show(
            context = requireContext(),
            settings = viewModel.settings,
            onSave = GlobalSettingsSaver(this),
        )
    }

    internal fun applySettings() {
        val settings = viewModel.settings
        binding.canvas.setShowGrid(settings.showGrid)
        binding.canvas.setSnapToGrid(settings.snapToGrid)
        binding.canvas.setGridSizeDp(settings.gridSizeDp)
    }

    fun showServers() {
        ManagerSheets.showServers(
            requireContext(),
            viewLifecycleOwner.lifecycleScope,
            ServerListProvider(this),
            ManagerSheets.ServerCallbacks(
                ServerUpdateAction(this),
                ServerAddAction(this),
                ServerDeleteAction(this),
                NewServerIdSupplier(this),
                ServerEmulatorAction(this),
            ),
        )
    }

    // endregion

    // region Messages

    fun showPhoneBook() {
        PhoneBookDialog.show(
            requireContext(),
            viewModel.phoneBook,
            PhoneIdSupplier(this),
            PhoneInUseLookup(this),
            SavePhoneBookAction(this),
        )
    }

    fun showMessageLibrary() {
        MessageLibraryDialog.show(
            requireContext(),
            viewModel.messages,
            MessageLibraryNewIdAction(this),
            MessageLibraryMessageInUseAction(this),
            MessageLibrarySaveAction(this),
        )
    }

    // endregion

    // region Emulator

    /** Open the emulator for a server. */
    fun showEmulator(server: NetworkServer, onDone: () -> Unit) {
        EmulatorDialog.show(
            requireContext(),
            viewLifecycleOwner.lifecycleScope,
            server,
            viewModel.allTags,
            LiveEmulatorProvider(this),
            RunningProvider(this),
            EmulatorSaver(this, onDone),
        )
    }

    // endregion

    // region Tools

    /**
     * Re-tint the tools button: brand colour when there is a selection to act on,
     * the idle grey otherwise.
     */
    internal fun updateToolsButton() {
        val useful = !viewModel.isRunning && viewModel.designAllowed &&
            viewModel.selection.value.isNotEmpty()
        binding.buttonTools.setIconTint(
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    if (useful) R.color.brand_primary else R.color.status_idle,
                ),
            ),
        )
    }

    private fun showTools() {
        // The order matters: the lock notice comes first, then the running hint, then the
        // rule-page hint.
        if (!mayDesign()) return
        if (viewModel.isRunning) {
            toast(getString(R.string.hint_stop_first))
            return
        }
        if (viewModel.currentPage?.isRule == true) {
            // A rule page holds no widgets to act on.
            toast(getString(R.string.hint_tools_rule_page))
            return
        }
        val ids = viewModel.selection.value
        if (ids.isEmpty()) {
            toast(getString(R.string.tools_need_selection))
            return
        }
        // A selection without bounds opens no sheet.
        val bounds = SelectionTools.bounds(viewModel.selectedWidgets) ?: return

        SelectionToolsSheet.show(
            context = requireContext(),
            count = ids.size,
            box = bounds,
            canPaste = viewModel.hasClipboard,
            callbacks = SelectionToolsSheet.Callbacks(
                onPlace = { promptForSelectionGeometry() },
                onScale = { promptForSelectionScale() },
                onAlign = AlignSelectionAction(this),
                onLayer = LayerSelectionAction(this),
                onCut = { confirmCut(ids) },
                onCopy = CopyWidgetsAction(this, ids),
                onPaste = { pasteBeside() },
                onDelete = { confirmDeleteSelection(ids) },
            ),
        )
    }

    /** Put the clipboard group alongside the selection it was cut or copied from. */
    internal fun pasteBeside() {
        val frame = SelectionTools.bounds(viewModel.clipboard) ?: return
        // Room is checked before anything is placed, so a licence refusal gets its own dialog
        // rather than the lock notice.
        if (!viewModel.hasRoomFor(viewModel.clipboard.size)) {
            showLicenceCap()
            return
        }
        // Offset so the group does not land exactly on top of what is already there,
        // but clamp so it cannot run off the canvas.
        val maxX = (binding.canvas.widthDp - frame.width).coerceAtLeast(0)
        val maxY = (binding.canvas.heightDp - frame.height).coerceAtLeast(0)
        val x = (frame.left + PASTE_OFFSET_DP).coerceAtMost(maxX)
        val y = (frame.top + PASTE_OFFSET_DP).coerceAtMost(maxY)
        val pasted = viewModel.pasteWidgets(x, y)
        // A paste of nothing is taken as the lock refusing it.
        if (pasted > 0) {
            toast(resources.getQuantityString(R.plurals.pasted_widgets, pasted, pasted))
        } else {
            saidIfLocked()
        }
    }

    /** Cut, asking first only when rules use the widgets. */
    fun confirmCut(selected: Set<String>) {
        val using = rulesUsing(selected)
        if (using.isEmpty()) {
            cutSelection(selected)
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.action_cut)
            .setMessage(
                getString(
                    if (Features.logic) R.string.cut_widget_rules_warning else R.string.cut_widget_rules_warning_stable,
                    using.joinToString(", "),
                ),
            )
            .setPositiveButton(R.string.action_cut) { _, _ -> cutSelection(selected) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun cutSelection(ids: Set<String>) {
        val cut = viewModel.cutWidgets(ids)
        if (cut > 0) {
            toast(resources.getQuantityString(R.plurals.cut_widgets, cut, cut))
        } else {
            saidIfLocked()
        }
    }

    fun confirmDeleteSelection(ids: Set<String>) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (ids.size == 1) R.string.confirm_delete_widget_title else R.string.confirm_delete_widgets_title)
            .setMessage(
                resources.getQuantityString(R.plurals.confirm_delete_widgets_message, ids.size, ids.size) +
                    rulesWarning(ids),
            )
            .setPositiveButton(R.string.action_delete) { _, _ ->
                val deleted = viewModel.deleteWidgets(ids)
                if (deleted > 0) {
                    toast(resources.getQuantityString(R.plurals.deleted_widgets, deleted, deleted))
                } else {
                    saidIfLocked()
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Type a percentage and scale the whole group by exactly that. */
    fun promptForSelectionScale() {
        val frame = SelectionTools.bounds(viewModel.selectedWidgets) ?: return
        val dialogBinding = DialogSelectionScaleBinding.inflate(layoutInflater)
        dialogBinding.textHint.text =
            getString(R.string.hint_scale_dialog, frame.width, frame.height)
        dialogBinding.inputPercent.setText("100")

        // The positive button is wired after showing, so an invalid percentage
        // keeps the dialog open with the error on it.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.action_scale_selection)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        // The positive button was given a null listener and is overridden once shown. A click then
        // runs only this code, which dismisses explicitly, so an invalid percentage leaves the
        // dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                dialogBinding.layoutPercent.error = null
                val percent = dialogBinding.inputPercent.text?.toString()?.trim()?.toIntOrNull()
                // A percentage from 10 to 500, inclusive, is accepted.
                val percentRange = 10..500
                if (percent == null || percent !in percentRange) {
                    dialogBinding.layoutPercent.error =
                        getString(R.string.scale_percent_invalid, percentRange.first, percentRange.last)
                    return@setOnClickListener
                }
                // The count is taken before the edit, for the message.
                val count = viewModel.selection.value.size
                if (edited(viewModel.scaleSelection(percent))) {
                    toast(resources.getQuantityString(R.plurals.scaled_selection, count, count, percent))
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Type the corner, width and height for the selection.
     *
     * An empty x or y keeps the group's own; an empty width or height leaves each
     * widget's as it is.
     */
    fun promptForSelectionGeometry() {
        val widgets = viewModel.selectedWidgets
        val frame = SelectionTools.bounds(widgets) ?: return
        val dialogBinding = DialogSelectionGeometryBinding.inflate(layoutInflater)
        dialogBinding.textHint.text =
            getString(R.string.hint_selection_geometry, frame.width, frame.height)
        dialogBinding.inputX.setText(frame.left.toString())
        dialogBinding.inputY.setText(frame.top.toString())
        // A width is prefilled only when every selected widget shares it. Otherwise the field
        // stays empty, meaning each widget keeps its own.
        widgets.map { it.widthDp }.distinct().singleOrNull()?.let { dialogBinding.inputWidth.setText(it.toString()) }
        widgets.map { it.heightDp }.distinct().singleOrNull()?.let { dialogBinding.inputHeight.setText(it.toString()) }

        // Wired after showing, as the scale dialog is, so an invalid size keeps
        // the dialog open with the error on it.
        val range = 40..2000
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.action_size_position)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                dialogBinding.layoutWidth.error = null
                dialogBinding.layoutHeight.error = null
                val width = dialogBinding.inputWidth.text?.toString()?.trim().orEmpty()
                val height = dialogBinding.inputHeight.text?.toString()?.trim().orEmpty()
                val whole = getString(R.string.selection_size_invalid, range.first, range.last)
                val w = width.toIntOrNull()
                val h = height.toIntOrNull()
                // An empty field is allowed, but a non-empty one must be a whole number from 40 to
                // 2000.
                if (width.isNotEmpty() && (w == null || w !in range)) {
                    dialogBinding.layoutWidth.error = whole
                    return@setOnClickListener
                }
                if (height.isNotEmpty() && (h == null || h !in range)) {
                    dialogBinding.layoutHeight.error = whole
                    return@setOnClickListener
                }
                // An unreadable x or y silently falls back to the group's current corner; it is
                // not flagged as an error.
                val x = dialogBinding.inputX.text?.toString()?.trim()?.toIntOrNull() ?: frame.left
                val y = dialogBinding.inputY.text?.toString()?.trim()?.toIntOrNull() ?: frame.top
                edited(
                    viewModel.placeSelection(
                        xDp = x,
                        yDp = y,
                        widthDp = if (width.isEmpty()) null else w,
                        heightDp = if (height.isEmpty()) null else h,
                    ),
                )
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    // endregion

    // region Canvas interaction

    override fun onCanvasTapped() {
        viewModel.select(null)
    }

    override fun onCanvasDoubleTapped(xDp: Int, yDp: Int) {
        if (!mayDesign()) return
        if (viewModel.isRunning) {
            toast(getString(R.string.hint_stop_first))
            return
        }
        ManagerSheets.showWidgetLibrary(
            requireContext(),
            canPaste = viewModel.hasClipboard,
            onPick = { kind -> addWidget(kind, xDp, yDp) },
            onPaste = { pasteWidget(xDp, yDp) },
        )
    }

    override fun onWidgetTapped(widgetId: String) {
        if (viewModel.isRunning) return
        viewModel.toggleSelected(widgetId)
    }

    override fun onWidgetPressedForDrag(widgetId: String) {
        // Select the widget so the drag moves it.
        if (viewModel.isRunning) return
        viewModel.select(widgetId)
    }

    override fun onWidgetDoubleTapped(widgetId: String) {
        if (viewModel.isRunning) return
        openSettings(widgetId)
    }

    override fun onWidgetLongPressed(widgetId: String) {
        // In run mode this does nothing, and it gives the lock notice when design is locked.
        if (viewModel.isRunning || !mayDesign()) return
        // Long-pressing a selected widget keeps the selection.
        if (widgetId !in viewModel.selection.value) viewModel.select(widgetId)
        val widget = viewModel.widget(widgetId) ?: return
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions += getString(R.string.action_copy) to CopyWidgetAction(this, widgetId, widget)
        actions += getString(R.string.action_edit) to { openSettings(widgetId) }
        // A tag can be drawn as a widget; a drawn widget that reads the slave can go back to a tag.
        if (widget.kind.isDefinitionOnly) {
            actions += getString(R.string.action_draw_tag) to { drawTagAs(widget) }
        } else if (canBecomeTag(widget)) {
            actions += getString(R.string.action_undraw_tag) to { undrawToTag(widget) }
        }
        actions += getString(R.string.action_delete) to { confirmDelete(widget) }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(widget.caption)
            .setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second.invoke() }
            .show()
    }

    // endregion

    // region Drawing tags

    /** Only a widget that reads the slave can become a tag. */
    private fun canBecomeTag(widget: WidgetConfig): Boolean = widget.readsSlave

    /** Draw the tag as one of the widget kinds its data type allows, chosen in the library. */
    fun drawTagAs(tag: WidgetConfig) {
        // The library offers only kinds the tag's data type can be drawn as.
        val drawable = WidgetKind.entries
            .filter { WidgetValidator.canDrawAs(it, tag.dataType) }
        ManagerSheets.showWidgetLibrary(
            requireContext(),
            canPaste = false,
            onPick = DrawTagAsKind(this, tag),
            onPaste = DrawTagAsDismiss(),
            only = drawable,
        )
    }

    /** A shape drawn from a tag colours by state; any other kind keeps the tag's mode. */
    fun shapeModeFor(kind: WidgetKind, tag: WidgetConfig): ShapeMode =
        if (kind == WidgetKind.SHAPE) ShapeMode.COLOUR_BY_STATE else tag.shapeMode

    /** Turn a drawn thing back into the Tag it was, so it can be drawn some other way. */
    fun undrawToTag(widget: WidgetConfig) {
        val tagKind = WidgetKind.TAG
        val changed = edited(
            viewModel.updateWidget(
                widget.copy(
                    kind = tagKind,
                    widthDp = tagKind.defaultWidthDp, heightDp = tagKind.defaultHeightDp,
                ),
            ),
        )
        if (changed) toast(getString(R.string.tag_undrawn, widget.tag))
    }

    // endregion

    // region Selection edits

    override fun onLassoSelection(widgetIds: Set<String>) {
        viewModel.selectMany(widgetIds)
        // Only a group selection is announced.
        if (widgetIds.size > 1) {
            toast(resources.getQuantityString(R.plurals.title_selection, widgetIds.size, widgetIds.size))
        }
    }

    override fun onSelectionMoved(dxDp: Int, dyDp: Int) {
        // A refused move puts the views back where the model has them.
        if (!edited(viewModel.moveSelection(dxDp, dyDp))) relayCanvas()
    }

    override fun onWidgetGeometryChanged(widgetId: String, xDp: Int, yDp: Int, widthDp: Int, heightDp: Int) {
        val widget = viewModel.widget(widgetId) ?: return
        // A refused change puts the view back where the model has it.
        if (!edited(viewModel.updateWidget(widget.copy(xDp = xDp, yDp = yDp, widthDp = widthDp, heightDp = heightDp)))) relayCanvas()
    }

    /** Force the next render to rebuild, so every view follows the model. */
    private fun relayCanvas() {
        renderedSignature = null
        render()
    }

    // endregion

    // region Add

    fun addWidget(kind: WidgetKind, xDp: Int, yDp: Int) {
        val (x, y) = dropPoint(xDp, yDp, kind.defaultWidthDp, kind.defaultHeightDp)
        val widget = WidgetConfig.create(
            kind = kind,
            id = viewModel.newWidgetId(),
            tag = viewModel.defaultTagFor(kind),
            xDp = x,
            yDp = y,
            serverId = viewModel.servers.firstOrNull()?.id.orEmpty(),
        )
        // A refusal here is read as the licence cap when design is allowed, otherwise as the lock.
        if (!viewModel.addWidget(widget)) {
            // Refused by the licence cap or by the lock.
            if (viewModel.designAllowed) showLicenceCap() else sayLocked()
            return
        }
        // A nav button is useless without a target page, so its settings open straight away.
        if (kind == WidgetKind.NAV_BUTTON) openSettings(widget.id) // needs a target
    }

    /** Paste the clipboard where the menu was opened. */
    fun pasteWidget(xDp: Int, yDp: Int) {
        val frame = SelectionTools.bounds(viewModel.clipboard) ?: return
        // Room is checked before anything is placed, so a licence refusal gets its own dialog.
        if (!viewModel.hasRoomFor(viewModel.clipboard.size)) {
            showLicenceCap()
            return
        }
        val (x, y) = dropPoint(xDp, yDp, frame.width, frame.height)
        // Anchored so the group lands where it was tapped.
        val pasted = viewModel.pasteWidgets(x, y)
        // Only a paste of several widgets is announced; a single one lands silently.
        if (pasted > 1) {
            toast(resources.getQuantityString(R.plurals.pasted_widgets, pasted, pasted))
        }
        if (pasted == 0) saidIfLocked()
    }

    /** Explain a widget add the licence refused. */
    private fun showLicenceCap() {
        // A refusal caused by a received project takes precedence. With no widget cap in the
        // licence nothing is shown.
        if (saidIfReceived(viewModel.widgetRefusal(1))) return
        val licence = viewModel.licence
        val cap = licence.maxDesignWidgets ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.licence_cap_title)
            .setMessage(getString(R.string.licence_cap_add_message, licence.label(requireContext()), cap, viewModel.widgetCount))
            .setPositiveButton(R.string.action_close, null)
            .show()
    }

    /** Explain a refusal caused by a received project; true if [refusal] was one. */
    private fun saidIfReceived(refusal: LicenceRefusal?): Boolean {
        // Any other refusal, including null, is left to the caller.
        if (refusal != LicenceRefusal.RECEIVED_PROJECT) return false
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.licence_received_title)
            .setMessage(
                getString(
                    R.string.licence_received_message,
                    refusal.text(requireContext()),
                ),
            )
            .setPositiveButton(R.string.action_close, null)
            .show()
        return true
    }

    /** The top-left for a widget, with the touch landing at its centre but kept on the canvas. */
    private fun dropPoint(xDp: Int, yDp: Int, widthDp: Int, heightDp: Int): Pair<Int, Int> {
        // The upper bound is floored at 0, so coerceIn never gets a max below its min (it would
        // throw) when the widget is wider than the canvas. For example, a tap at 50 with width 120
        // gives 50 - 60 = -10, which becomes 0. On a 100 dp canvas the bound is 0, so x = 0.
        val x = (xDp - widthDp / 2).coerceIn(0, (binding.canvas.widthDp - widthDp).coerceAtLeast(0))
        val y = (yDp - heightDp / 2).coerceIn(0, (binding.canvas.heightDp - heightDp).coerceAtLeast(0))
        return x to y
    }

    // endregion

    // region Settings

    fun openSettings(widgetId: String) {
        if (!mayDesign()) return
        val widget = viewModel.widget(widgetId) ?: return
        WidgetSettingsSheet.show(
            requireContext(),
            widget,
            viewModel.servers,
            viewModel.pages.filterNot { it.isRule },
            viewModel.allTags,
            WidgetSettingsSheet.Pictures(
                SettingsImageLookup(this),
                ChoosePictureReference(this),
                { updated, picture -> if (picture == null) WidgetUpdate(this).invoke(updated) else WidgetPictureUpdate(this).invoke(updated, picture) },
            ),
            WidgetUpdate(this),
        )
    }

    /** Open the system picker; the chosen file is imported before it is handed over. */
    fun choosePicture(onChosen: (ProjectImage) -> Unit, onRefused: (String) -> Unit) {
        pictureRequest = onChosen to onRefused
        try {
            picturePicker.launch("image/*")
        } catch (_: ActivityNotFoundException) {
            // The picker could not be launched, so the request is closed here; otherwise no result
            // would ever clear it.
            pictureRequest = null
            onRefused(getString(R.string.picture_refused_unreadable))
        }
    }

    private fun importPicture(
        uri: Uri,
        onChosen: (ProjectImage) -> Unit,
        onRefused: (String) -> Unit,
    ) {
        // Nothing to do once the view is gone.
        if (_binding == null) return
        // The application context's resolver is taken before going to IO, so the read does not
        // depend on the fragment staying attached.
        val resolver = requireContext().applicationContext.contentResolver
        val id = viewModel.newImageId()
        viewLifecycleOwner.lifecycleScope.launch {
            // The read runs on IO; the view scope ends with the view, so a gone view gets no answer.
            importPictureFrom(onChosen, onRefused, resolver, uri, id)
        }
    }

    fun confirmDelete(widget: WidgetConfig) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.confirm_delete_widget_title)
            .setMessage(getString(R.string.confirm_delete_widget_message, widget.caption) + rulesWarning(setOf(widget.id)))
            .setPositiveButton(R.string.action_delete) { _, _ ->
                if (viewModel.deleteWidget(widget.id) == 0) saidIfLocked()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** The warning naming the rules that use these widgets, or "" if none do. */
    fun rulesWarning(ids: Set<String>): String {
        val using = rulesUsing(ids)
        val warning = if (Features.logic) R.string.delete_widget_rules_warning
        else R.string.delete_widget_rules_warning_stable
        // The result is empty when no rule uses the widgets. Otherwise a blank line separates the
        // warning from the main message.
        return if (using.isEmpty()) "" else "\n\n" + getString(warning, using.joinToString(", "))
    }

    /** Rules that would be broken by deleting or cutting these widgets. */
    private fun rulesUsing(ids: Set<String>) = viewModel.rulesUsing(ids)

    // endregion

    // region Display

    /** The pending bell blink, while the bell is blinking. */
    private var bellBlink: Runnable? = null

    /** The bell is grey with no active alarm, and blinks while any is active. */
    internal fun paintBell(activeCount: Int) {
        val binding = _binding ?: return
        // Any running blink is cancelled first, so only one self-reposting runnable exists at a
        // time, whatever the count changes to.
        stopBellBlink()
        if (activeCount == 0) {
            binding.buttonAlarms.setIconTint(
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.status_idle)),
            )
            return
        }
        // It reposts itself every 600 ms; it stops only when stopBellBlink removes it.
        val runnable = BellBlinkRunnable(this)
        bellBlink = runnable
        // The first flip is posted at once, not after a delay, so the bell changes colour as soon
        // as an alarm is active.
        binding.buttonAlarms.post(runnable)
    }

    private fun stopBellBlink() {
        bellBlink?.let { _binding?.buttonAlarms?.removeCallbacks(it) }
        bellBlink = null
    }

    /** Whether an alarm popup is showing. Closing one shows the next. */
    private var alarmPopupShowing = false

    /** Show the next alarm announcement, one popup at a time. */
    private fun announceAlarms() {
        // Only one popup is shown at a time. The rest wait in the view model until this one
        // closes.
        if (alarmPopupShowing) return
        val event = viewModel.takeAlarmAnnouncement() ?: return
        alarmPopupShowing = true
        val where = if (event.pageName.isBlank()) {
            getString(R.string.alarm_popup_tag, event.tagName)
        } else {
            getString(R.string.alarm_popup_tag_on_page, event.tagName, event.pageName)
        }
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.alarm_popup_title, event.name))
            .setMessage(getString(R.string.alarm_popup_message, where, event.message))
            .setIcon(R.drawable.ic_bell)
            .setPositiveButton(R.string.action_acknowledge) { _, _ -> viewModel.acknowledgeAlarm(event.eventId) }
            .setNegativeButton(R.string.action_close, null)
            .setNeutralButton(R.string.action_silence) { _, _ -> viewModel.silenceSiren() }
            .setOnDismissListener {
                // Every button dismisses the popup, so closing one always pulls the next
                // announcement.
                alarmPopupShowing = false
                announceAlarms()
            }
            .create()
        // The popup closes only through its buttons.
        dialog.setCancelable(false)
        // With cancelling off, back and outside taps do not close it; only the buttons do.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun updateRunButton(running: Boolean) {
        binding.buttonRun.setIconResource(if (running) R.drawable.ic_stop else R.drawable.ic_run)
        binding.buttonRun.contentDescription = getString(if (running) R.string.action_stop else R.string.action_run)
    }

    /** Open the connections sheet; it is redrawn with every render while open. */
    private fun showConnections() {
        val handle = ConnectionsSheet.show(
            context = requireContext(),
            servers = viewModel.servers,
            widgets = viewModel.runTargets,
            onOfflineChanged = OfflineToggle(this),
        )
        // The handle is drawn once before showing. After that, render redraws it for as long as it
        // is held.
        handle.render(viewModel.state.value, viewModel.offline)
        // Clearing the handle on dismiss stops render from drawing to a closed sheet.
        handle.onDismiss { connections = null }
        connections = handle
        handle.show()
    }

    private fun statusMessage(): String {
        val state = viewModel.state.value
        if (!state.running) {
            // When not running, the status shows the editing hint, or the lock notice when design
            // is locked.
            return if (viewModel.designAllowed) {
                getString(R.string.status_editing, getString(R.string.hint_double_tap))
            } else {
                getString(R.string.design_locked)
            }
        }
        if (state.servers.isEmpty()) return getString(R.string.status_nothing_to_poll)
        // The slowest cycle is taken only from servers that report one. If none does, the bare
        // status message is returned.
        val slowest = state.servers.values.mapNotNull { it.cycleMs }.maxOrNull()
        if (slowest != null) return getString(R.string.status_running, state.statusMessage, slowest)
        return state.statusMessage
    }

    // endregion

    // region Trends

    /** Trend widgets open their own menu when the chart asks for it. */
    private fun bindTrendMenu(view: View, widget: WidgetConfig) {
        if (widget.kind != WidgetKind.TREND) return
        (view.getTag(R.id.widget_binding) as? CanvasWidgetBinding)
            ?.chart
            ?.setOnMenuRequested { showTrendMenu(widget) }
    }

    /** The scrolling/period menu a trend widget shows. */
    internal fun showTrendMenu(widget: WidgetConfig) {
        val items = mutableListOf<Pair<String, () -> Unit>>()
        items += getString(R.string.action_trend_refresh) to TrendRefreshAction(this, widget)
        items += getString(R.string.action_trend_first) to TrendPinAction(this, widget)
        items += getString(R.string.action_trend_last) to TrendUnpinAction(this, widget)
        items += getString(R.string.action_select_period) to TrendPeriodMenuAction(this, widget)

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(widget.tag)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .show()
    }

    // endregion

    // region Run interaction

    /** Clears a widget's touch handlers and, while running, binds its runtime action. */
    private fun bindRunTouch(view: View, widget: WidgetConfig, running: Boolean) {
        // Handlers are cleared first and the view is made non-clickable, so in design mode touches
        // fall through to the canvas for selection and drag. Only a running canvas gets the
        // runtime actions below.
        view.setOnTouchListener(null)
        view.setOnClickListener(null)
        view.isClickable = false
        view.isLongClickable = false
        (view.getTag(R.id.widget_binding) as? CanvasWidgetBinding)
            ?.instrument
            ?.setOnTouchListener(null)
        if (!running) return

        when {
            widget.kind == WidgetKind.NAV_BUTTON -> view.setOnClickListener {
                // The target is checked at tap time, since its page may have been deleted after
                // the widget was configured.
                if (viewModel.pages.none { it.id == widget.targetPageId }) {
                    toast(getString(R.string.nav_target_missing))
                } else viewModel.openPage(widget.targetPageId)
            }

            widget.kind == WidgetKind.ENTRY && widget.enabled ->
                view.setOnClickListener { promptForValue(widget) }

            widget.kind.isList && widget.enabled ->
                view.setOnClickListener { promptForItem(widget, view) }

            widget.kind == WidgetKind.SLIDER && widget.enabled -> {
                val instrument = (view.getTag(R.id.widget_binding) as? CanvasWidgetBinding)?.instrument
                instrument?.setOnTouchListener { _, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> viewModel.beginGesture(widget.id)
                        MotionEvent.ACTION_CANCEL -> viewModel.endGesture(widget.id)
                    }
                    // Returning false leaves the touch to the instrument's own handling. Only DOWN
                    // and CANCEL are reported here; UP is not.
                    false
                }
                instrument?.onValuePicked = RunTouchRelease(this, widget)
                instrument?.onValueDragged = RunTouchDrag(this, widget)
            }

            widget.kind == WidgetKind.BIT_ENTRY && widget.enabled -> {
                // A momentary bit is pressed on the down and released on the up.
                if (widget.bitBehaviour == BitBehaviour.MOMENTARY) {
                    view.isClickable = true
                    view.setOnTouchListener { v, event ->
                        when (event.actionMasked) {
                            MotionEvent.ACTION_DOWN -> {
                                // A momentary press consumes the whole gesture. performClick is
                                // called on the down so accessibility still sees a click.
                                v.performClick()
                                // A non-null answer is a message to show.
                                viewModel.pressMomentary(widget.id)?.let { toast(it) }
                                true
                            }
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                viewModel.releaseMomentary(widget.id)
                                true
                            }
                            else -> false
                        }
                    }
                    // The click listener below is not set for a momentary bit.
                    return
                }
                view.setOnClickListener {
                    val current = (viewModel.state.value.widgets[widget.id])?.bit
                    val newValue = when (widget.bitBehaviour) {
                        BitBehaviour.SET -> true
                        BitBehaviour.RESET -> false
                        // An unknown (null) bit is written as true.
                        BitBehaviour.TOGGLE -> current != true // unknown -> true
                        // This branch is never reached because of the return above. It keeps the
                        // when exhaustive.
                        BitBehaviour.MOMENTARY -> true // handled above
                    }
                    viewModel.writeBit(widget.id, newValue)?.let { toast(it) }
                }
            }
        }
    }

    /** The text a slider value is written as. */
    internal fun formatForWrite(value: Double, widget: WidgetConfig): String =
        SliderWritePacer.format(value, widget.decimals)

    private fun promptForValue(widget: WidgetConfig) {
        val input = TextInputEditText(requireContext()).apply {
            inputType = widget.dataType.displayInputType
            // The current value is prefilled and selected on focus, so typing replaces it.
            setText(viewModel.state.value.widgets[widget.id]?.value.orEmpty())
            setSelectAllOnFocus(true)
        }
        val container = FrameLayout(requireContext()).apply {
            // The padding is 24 dp at the sides and 12 dp on top.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(input)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(widget.caption)
            .setView(container)
            .setPositiveButton(R.string.action_write) { _, _ ->
                viewModel.write(widget.id, input.text?.toString().orEmpty())?.let { toast(it) }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun promptForItem(widget: WidgetConfig, anchor: View) {
        // This check is needed, not just a shortcut: popupWidth calls maxOf on the items, which
        // throws on an empty list.
        if (widget.items.isEmpty()) return
        val context = requireContext()
        val currentValue = viewModel.state.value.widgets[widget.id]?.value?.toIntOrNull()
        // This is -1 when the value is unreadable or matches no item, so no row shows a tick.
        val current = widget.items.indexOfFirst { it.value == currentValue }
        // A fully transparent widget background would leave the drop unreadable, so the theme's
        // surface colour is used instead.
        val background = if (Color.alpha(widget.backgroundColor) == 0) surfaceColor() else widget.backgroundColor
        val popup = ListPopupWindow(context).apply {
            anchorView = anchor
            isModal = true
            setBackgroundDrawable(GradientDrawable().apply {
                setColor(background)
                cornerRadius = POPUP_RADIUS_DP * resources.displayMetrics.density
                // The stroke width here is one pixel, not one dp.
                setStroke(1, widget.textColor and POPUP_EDGE_ALPHA)
            })
            setAdapter(ListOptionAdapter(context, widget, current))
            width = popupWidth(context, widget, anchor)
        }
        popup.setOnItemClickListener { _, _, position, _ ->
            popup.dismiss()
            // The item's value is written as text, not its label.
            val logicalValue = widget.items[position].value.toString()
            // A local list keeps its choice in the app; any other list writes it.
            if (widget.isLocalList) {
                // A local list's choice stays in the app and is not written to the slave.
                viewModel.selectLocally(widget.id, logicalValue)
            } else {
                viewModel.write(widget.id, logicalValue)?.let { toast(it) }
            }
        }
        popup.show()
    }

    /**
     * The drop's width: wide enough for the widest option and at least the widget's
     * width, but never wider than the screen less a margin.
     */
    private fun popupWidth(context: Context, widget: WidgetConfig, anchor: View): Int {
        val density = resources.displayMetrics.density
        val paint = TextPaint().apply {
            textSize = widget.fontSizeSp * density
            typeface = widget.font.typeface(widget.fontStyle)
        }
        val widest = widget.items.maxOf { paint.measureText(it.displayLabel()) }
        val wanted = (widest + POPUP_ROW_CHROME_DP * density).toInt()
        val screen = resources.displayMetrics.widthPixels - (POPUP_MARGIN_DP * density).toInt()
        // The screen cap is applied last, so it wins over the anchor width. For example, a widest
        // label of 120 px at density 2 plus 56 dp × 2 = 112 gives 232. An anchor of 300 raises it
        // to 300. The screen cap of 1080 - 32 = 1048 leaves it at 300.
        return wanted.coerceAtLeast(anchor.width).coerceAtMost(screen)
    }

    /** A list drop's own option rows: one label, one tick. */
    private class ListOptionAdapter(
        context: Context,
        private val widget: WidgetConfig,
        private val current: Int,
    ) : ArrayAdapter<ListItem>(context, 0, widget.items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The row binding is kept in the root view's tag, so a recycled row skips inflating.
            val row = convertView?.tag as? ItemListOptionBinding
                ?: ItemListOptionBinding.inflate(LayoutInflater.from(context), parent, false).also {
                    it.root.tag = it
                }
            row.textOption.text = widget.items[position].displayLabel()
            row.textOption.setTextColor(widget.textColor)
            // TextView.textSize takes sp, so fontSizeSp is passed unscaled here. popupWidth
            // multiplies by density because TextPaint wants pixels.
            row.textOption.textSize = widget.fontSizeSp.toFloat()
            row.textOption.typeface = widget.font.typeface(widget.fontStyle)
            row.imageTick.imageTintList = ColorStateList.valueOf(widget.textColor)
            row.imageTick.visibility = if (position == current) View.VISIBLE else View.INVISIBLE
            return row.root
        }
    }

    private fun surfaceColor(): Int {
        val value = TypedValue()
        requireContext().theme.resolveAttribute(com.google.android.material.R.attr.colorSurface, value, true)
        return value.data
    }

    fun toast(message: String) {
        // This needs the view to exist; it throws once _binding is null.
        Snackbar.make(binding.root, message, Snackbar.LENGTH_SHORT).show()
    }

    // endregion

    private companion object {
        /** How far a pasted group is nudged from where it was copied, so it is findable. */
        const val PASTE_OFFSET_DP = 16

        /** Margin from the screen edges taken off a list drop's width. */
        const val POPUP_MARGIN_DP = 16f

        /** What a list's option rows cost beyond their label (padding, the tick). */
        const val POPUP_ROW_CHROME_DP = 56f

        // Corner radius and edge tint of a list drop.
        const val POPUP_RADIUS_DP = 6f
        /**
         * ANDs with the text colour, so the RGB is kept and the alpha byte is masked with 0x40.
         * For example, opaque 0xFF112233 gives an edge of 0x40112233, about a quarter opaque. An
         * alpha without the 0x40 bit gives a fully transparent edge.
         */
        const val POPUP_EDGE_ALPHA = 0x40FFFFFF.toInt()

        /** Blink period of the alarm bell. */
        const val BELL_BLINK_MS = 600L
    }

    /** What the designer needs from the activity holding it. */
    interface MainActivityCallbacks {
        fun onExportProject()
        fun onSaveWorkspace()
        fun onSaveProjectAs()

        fun onSettingsChanged()
        fun onSitePhoneNumbers()
        fun onServerAddress()

        fun onLockDesignNow()
        fun onLockDesign()
        fun onDesignLock()
        fun onUnlockDesign()

        fun onExitProject()
        fun onShowAlarms()
        fun onShowTraffic()
    }
}
