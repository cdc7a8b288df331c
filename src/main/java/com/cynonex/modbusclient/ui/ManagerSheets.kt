/*
 * Builds the project manager's bottom sheets: a page list, a server list and a widget picker, each
 * inflated from SheetListBinding and opened through expandedSheet. Data comes in through supplier
 * lambdas such as pages() and servers(), which are read again on every redraw, and changes go out
 * through PageCallbacks and ServerCallbacks, whose returned strings carry a refusal reason to show
 * the user. The page and server edit dialogs attach their Save listener only once the dialog is
 * shown, so a failed validation leaves the dialog open with a field error. Server rows are rebuilt
 * by showServersRefresh after each change, and page rows by a refresh function held in a Ref so
 * that its own handlers can call it again.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.Features
import com.cynonex.modbusclient.Palette
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.databinding.ItemSheetRowBinding
import com.cynonex.modbusclient.databinding.SheetListBinding
import com.cynonex.modbusclient.logic.RuleContent
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.PageIcon
import com.cynonex.modbusclient.project.PageKind
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The project manager — pages, servers and the widget library as bottom sheets.
 */
object ManagerSheets {

    /** A bottom sheet that opens fully expanded and skips the collapsed state. */
    fun expandedSheet(context: Context, content: android.view.View): BottomSheetDialog {
        // isFitToContents sizes the sheet to its content, and skipCollapsed stops a downward drag
        // from resting at peek height. The state is set before the caller calls show(), so the
        // sheet opens already expanded.
        return BottomSheetDialog(context).apply {
            setContentView(content)
            behavior.isFitToContents = true
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /** A section heading inside a scrolling sheet. */
    internal fun sectionHeading(context: Context, @androidx.annotation.StringRes text: Int): android.view.View {
        // Converts dp to pixels. At density 2.0, the padding below is 16, 24, 16 and 8 px.
        val d = context.resources.displayMetrics.density
        return android.widget.TextView(context).apply {
            setText(text)
            setPadding((8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt(), (4 * d).toInt())
            textSize = 13f
            setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL))
            setTextColor(ContextCompat.getColor(context, R.color.doc_heading))
        }
    }

    /** A wrapped, dim note line. */
    internal fun noteRow(context: Context, text: String): android.view.View {
        // Uses the same padding and text size as sectionHeading, but with the default typeface and
        // the dimmer status_idle colour.
        val d = context.resources.displayMetrics.density
        return android.widget.TextView(context).apply {
            this.text = text
            setPadding((8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt(), (4 * d).toInt())
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.status_idle))
        }
    }

    // ---- Pages -----------------------------------------------------------

    /**
     * Pages, one tap away:
     *   - tapping a row opens the page
     *   - the pencil edits it, right here, and the trash deletes it
     */
    fun showPages(
        context: Context,
        pages: () -> List<Page>,
        currentPageId: () -> String?,
        callbacks: PageCallbacks
    ) {
        val binding = SheetListBinding.inflate(LayoutInflater.from(context))
        val sheet = expandedSheet(context, binding.root)
        binding.textTitle.setText(R.string.title_pages)
        binding.buttonAdd.setText(R.string.action_add_page)

        // Declared before it is assigned so the row handlers built inside the refresh can call
        // the refresh itself.
        val refresh = Ref.ObjectRef<() -> Unit>()
        // Only the refresh function is stored here and nothing is drawn yet. It is given the same
        // ref it is stored in, and the first row build happens at refresh.element() below, after
        // the buttons are wired.
        refresh.element = ShowPagesRefresh(callbacks, binding, pages, context, currentPageId, sheet, refresh)

        binding.buttonAdd.setOnClickListener {
            // With Features.logic off, no kind is asked for and a plain screen page is drafted
            // straight away. The return skips the chooser.
            if (!Features.logic) { addScreen(context, callbacks, pages, sheet); return@setOnClickListener }

            // Ask whether to add a screen or a rule page.
            val kinds = arrayOf<CharSequence>(
                context.getString(R.string.page_kind_screen),
                context.getString(R.string.page_kind_rule),
            )
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.title_add_what)
                .setItems(kinds) { _, which ->
                    val draft = when (which) {
                        // Index 0 matches the first entry of kinds (screen), and any other index
                        // is treated as a rule page.
                        0 -> Page(
                            id = callbacks.newId(), name = "",
                        )
                        else -> {
                            // If the callback refuses, the chooser closes without opening a
                            // dialog. The default canAddRulePage always allows it.
                            if (!callbacks.canAddRulePage()) return@setItems
                            Page(
                                id = callbacks.newId(), name = "",
                                icon = PageIcon.RULE,
                                kind = PageKind.RULE,
                                rule = RuleContent(),
                            )
                        }
                    }
                    // The draft's empty name makes showPageDialog pick an "add" title. pages() is
                    // read now, so the duplicate check uses the current list. After a save the
                    // whole sheet is dismissed rather than redrawn.
                    showPageDialog(context, draft, pages()) { created ->
                        callbacks.onAdd(created)
                        sheet.dismiss()
                    }
                }
                .show()
        }

        binding.buttonClose.setOnClickListener { sheet.dismiss() }
        // First build of the page rows, done before show() so the sheet opens already filled.
        refresh.element()
        sheet.show()
    }

    /**
     * A null message means there is nothing to report, so callers can pass a callback's refusal
     * result straight in.
     */
    internal fun say(context: Context, message: String?) {
        if (message == null) return
        MaterialAlertDialogBuilder(context)
            .setMessage(message)
            .setPositiveButton(R.string.action_close, null)
            .show()
    }

    internal fun confirmDelete(
        context: Context, callbacks: PageCallbacks, page: Page, after: () -> Unit
    ) {
        // Title and message text depend on isRule. deleteWarning(page) is appended directly after
        // the formatted message, and its default of "" adds nothing.
        MaterialAlertDialogBuilder(context)
            .setTitle(if (page.isRule) R.string.confirm_delete_rule_page_title else R.string.confirm_delete_page_title)
            .setMessage(
                context.getString(
                    if (page.isRule) R.string.confirm_delete_rule_page_message else R.string.confirm_delete_page_message,
                    page.name
                ) + callbacks.deleteWarning(page)
            )
            .setPositiveButton(R.string.action_delete) { _, _ ->
                val refused = callbacks.onDelete(page)
                // after() runs whether or not the delete was refused, so the caller's redraw
                // happens before any refusal text is shown.
                after()
                say(context, refused)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Same as the screen branch of the kind chooser. It is used when logic is off and the chooser
     * is skipped.
     */
    private fun addScreen(context: Context, callbacks: PageCallbacks, pages: () -> List<Page>, sheet: com.google.android.material.bottomsheet.BottomSheetDialog) {
        val page = Page(id = callbacks.newId(), name = "")
        showPageDialog(context, page, pages()) { created ->
            callbacks.onAdd(created)
            sheet.dismiss()
        }
    }

    /** Rename, re-iconify and re-colour a page in one dialog. */
    internal fun showPageDialog(
        context: Context,
        page: Page,
        others: List<Page>,
        onSave: (Page) -> Unit
    ) {
        // Works on a copy of the page's values in the dialog's fields. Nothing reaches the caller
        // until the validator accepts, and then onSave receives the validated page.
        val binding = com.cynonex.modbusclient.databinding.DialogPageBinding
            .inflate(LayoutInflater.from(context))
        binding.inputName.setText(page.name)

        // The dropdown shows only labels, from iconChoices given the page's current icon and the
        // logic flag. Setting the current label with filter false keeps the list from being
        // narrowed to that one entry.
        binding.inputIcon.setAdapter(
            ArrayAdapter(
                context,
                android.R.layout.simple_list_item_1,
                com.cynonex.modbusclient.project.PageVisibility.iconChoices(page.icon, Features.logic).map { it.label }
            )
        )
        binding.inputIcon.setText(page.icon.label, false)

        // The colour lives in an IntRef so that the picker callback and the Save handler share one
        // mutable value. Save reads background.element at click time, so the last picked colour is
        // the one validated.
        val background = Ref.IntRef().apply { element = page.backgroundColor }
        // Rule pages offer no background choice.
        binding.buttonBackground.visibility =
            if (page.isRule) android.view.View.GONE else android.view.View.VISIBLE

        // Paints the swatch once with the page's starting colour before any pick.
        showBackground(context, binding, background)
        binding.buttonBackground.setOnClickListener {
            // PageBackgroundPicked gets the same ref, context and binding. The picker opens on
            // whatever colour the ref holds now, not the page's original colour.
            ColorPickerSheet.show(
                context,
                context.getString(R.string.title_page_color),
                background.element,
                onPicked = PageBackgroundPicked(background, context, binding),
            )
        }

        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
            .setTitle(when {
                // An empty name is taken to mean a new page. For example, the rule draft from the
                // chooser (isRule, name "") gets the add-rule-page title.
                page.isRule && page.name.isEmpty() -> R.string.action_add_rule_page
                page.isRule -> R.string.action_edit_rule_page
                page.name.isEmpty() -> R.string.action_add_page
                else -> R.string.action_edit_page
            })
            .setView(binding.root)
            // Save gets its listener once shown, so a rejected name keeps the
            // dialog open.
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            // Replacing the positive button's listener after show stops the default
            // dismiss-on-click, so the dialog closes only through dialog.dismiss() below.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Clears the previous error first, so a now-valid name leaves no stale message.
                binding.layoutName.error = null
                // The raw name goes in untrimmed, and the icon is parsed back from the label text
                // shown in the field.
                val outcome = com.cynonex.modbusclient.project.PageValidator.validate(
                    page = page,
                    nameRaw = binding.inputName.text?.toString().orEmpty(),
                    icon = com.cynonex.modbusclient.project.PageIcon.fromLabel(binding.inputIcon.text.toString()),
                    backgroundColor = background.element,
                    others = others
                )
                when (outcome) {
                    is com.cynonex.modbusclient.project.PageValidation.Invalid -> {
                        // With logic off, a name held by a rule page gets its own message.
                        val taken = binding.inputName.text?.toString().orEmpty().trim()
                        // With logic on, no lookup is made. With logic off, it looks for another
                        // page that is a rule page and whose name equals the trimmed input,
                        // ignoring case. Typing " Alarms " when a rule page "alarms" exists shows
                        // page_name_kept_rule with "alarms".
                        val ruleHolder = if (Features.logic) null else
                            others.find {
                            it.id != page.id && it.isRule && it.name.equals(taken, ignoreCase = true)
                        }
                        binding.layoutName.error = if (ruleHolder != null)
                            context.getString(R.string.page_name_kept_rule, ruleHolder.name)
                        else outcome.message
                    }
                    is com.cynonex.modbusclient.project.PageValidation.Valid -> {
                        // Saves outcome.page, the validator's result, rather than the page passed
                        // in.
                        onSave(outcome.page)
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.show()
    }

    /** The swatch button doubles as the colour preview. */
    internal fun showBackground(
        context: Context,
        binding: com.cynonex.modbusclient.databinding.DialogPageBinding,
        background: Ref.IntRef,
    ) {
        // Clear the tint so the swatch shows its own colour.
        val d = context.resources.displayMetrics.density
        binding.buttonBackground.setIconTint(null)
        // A 20 dp rounded square with a 1.5 dp outline. At density 3 it is 60 px wide with a 4 px
        // stroke (4.5 truncated) and a 12 px corner radius.
        binding.buttonBackground.icon = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = 4 * d
            setColor(background.element)
            setStroke((1.5f * d).toInt(), com.cynonex.modbusclient.ui.ManagerSheets.SWATCH_OUTLINE)
            setSize((20 * d).toInt(), (20 * d).toInt())
        }
        // The label repeats the colour as short hex, so the value can be read even where the
        // swatch colour is hard to see.
        binding.buttonBackground.text = context.getString(
            R.string.label_page_background_value,
            com.cynonex.modbusclient.Palette.toShortHex(background.element)
        )
    }

    fun showServers(
        context: Context,
        scope: kotlinx.coroutines.CoroutineScope,
        servers: () -> List<NetworkServer>,
        callbacks: ServerCallbacks
    ) {
        val binding = com.cynonex.modbusclient.databinding.SheetListBinding
            .inflate(LayoutInflater.from(context))
        val sheet = expandedSheet(context, binding.root)
        binding.textTitle.setText(R.string.title_servers)
        binding.buttonAdd.setText(R.string.action_add_server)

        binding.buttonAdd.setOnClickListener {
            // New servers start with an empty name, which gives the add title.
            // ShowServersAddHandler receives the sheet's binding, context and scope along with the
            // callbacks and supplier, and unlike the page sheet, this sheet is not dismissed here.
            val server = NetworkServer(id = callbacks.newId(), name = "")
            showServerDialog(context, scope, server, servers(), ShowServersAddHandler(callbacks, servers, binding, context, scope))
        }
        binding.buttonClose.setOnClickListener { sheet.dismiss() }

        // First build of the server rows before the sheet is shown.
        showServersRefresh(servers, binding, context, callbacks, scope)
        sheet.show()
    }

    /**
     * Rebuilds the server rows from servers(); the edit, delete and emulator handlers run it again
     * after a change.
     */
    internal fun showServersRefresh(
        servers: () -> List<NetworkServer>,
        binding: SheetListBinding,
        context: Context,
        callbacks: ServerCallbacks,
        scope: kotlinx.coroutines.CoroutineScope,
    ) {
        // servers() is read once per redraw. The subtitle uses the plural form for that count, for
        // example one server versus three servers.
        val list = servers()
        binding.textSubtitle.text = context.resources.getQuantityString(
            R.plurals.server_count, list.size, list.size
        )
        // Clearing first keeps repeated redraws from stacking duplicate rows.
        binding.rows.removeAllViews()
        list.forEach { server ->
            val row = com.cynonex.modbusclient.databinding.ItemSheetRowBinding
                .inflate(LayoutInflater.from(context), binding.rows, true)
            row.icon.setImageResource(
                if (server.isEmulator) R.drawable.ic_emulator else R.drawable.ic_link
            )
            row.textTitle.text = server.name
            row.textSubtitle.text = server.summary

            // Emulator rows have no delete button, and the row and the pencil share one listener.
            // onEmulator receives a redraw action built from the same arguments, so it can refresh
            // this sheet afterwards.
            if (server.isEmulator) {
                // The built-in emulator can't be deleted; tapping it opens it.
                row.buttonDelete.visibility = android.view.View.GONE
                val open = android.view.View.OnClickListener {
                    callbacks.onEmulator(server, ShowServersRefreshAction(servers, binding, context, callbacks, scope))
                }
                row.root.setOnClickListener(open)
                row.buttonEdit.setOnClickListener(open)
            } else {
                // servers() is read again on tap, so the name check in the dialog sees any servers
                // added since this row was drawn.
                row.root.setOnClickListener {
                    showServerDialog(
                        context, scope, server, servers(),
                        ShowServersSaveHandler(callbacks, servers, binding, context, scope),
                    )
                }
                // The pencil delegates to the row click, so both paths open the same dialog with
                // the same save handler.
                row.buttonEdit.setOnClickListener { row.root.performClick() }
                row.buttonDelete.setOnClickListener {
                    MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.confirm_delete_server_title)
                        .setMessage(
                            context.getString(R.string.confirm_delete_server_message, server.name)
                        )
                        .setPositiveButton(R.string.action_delete) { _, _ ->
                            val refused = callbacks.onDelete(server)
                            // null means the server was removed, so the rows are redrawn. Any
                            // other value is a reason, shown in its own alert, and the rows stay
                            // as they were.
                            if (refused == null) {
                                showServersRefresh(servers, binding, context, callbacks, scope)
                            } else {
                                // Explain why the server was kept.
                                MaterialAlertDialogBuilder(context)
                                    .setTitle(R.string.server_not_removed_title)
                                    .setMessage(refused)
                                    .setPositiveButton(R.string.action_close, null)
                                    .show()
                            }
                        }
                        .setNegativeButton(R.string.action_cancel, null)
                        .show()
                }
            }
        }
    }

    private fun showServerDialog(
        context: Context,
        scope: kotlinx.coroutines.CoroutineScope,
        server: NetworkServer,
        others: List<NetworkServer>,
        onSave: (NetworkServer) -> Unit
    ) {
        val binding = com.cynonex.modbusclient.databinding.DialogServerBinding
            .inflate(LayoutInflater.from(context))
        binding.inputName.setText(server.name)
        binding.inputHost.setText(server.host)
        // Port and poll interval are shown as text and go back to the validator as raw strings to
        // parse.
        binding.inputPort.setText(server.port.toString())
        binding.inputPollInterval.setText(server.pollIntervalMs.toString())
        binding.inputGrouping.setAdapter(
            ArrayAdapter(
                context,
                android.R.layout.simple_list_item_1,
                com.cynonex.modbusclient.ReadGrouping.values().map { it.label }
            )
        )
        binding.inputGrouping.setText(server.readGrouping.label, false)

        // setSimpleItems fills the dropdown from the labels, and the next line selects the current
        // one without filtering.
        binding.inputSharedReads.setSimpleItems(
            com.cynonex.modbusclient.SharedReads.values().map { it.label }.toTypedArray()
        )
        binding.inputSharedReads.setText(server.sharedReads.label, false)

        // The layout that shows the error for each validated field.
        val fieldLayouts = mapOf(
            com.cynonex.modbusclient.project.ServerValidation.Field.NAME to binding.layoutName,
            com.cynonex.modbusclient.project.ServerValidation.Field.HOST to binding.layoutHost,
            com.cynonex.modbusclient.project.ServerValidation.Field.PORT to binding.layoutPort,
            com.cynonex.modbusclient.project.ServerValidation.Field.POLL_INTERVAL to binding.layoutPollInterval,
        )

        // Test works from the typed host and port, not the saved server, and saves nothing. A
        // field error stops it before any connection attempt.
        binding.buttonTest.setOnClickListener {
            val typed = typedServer(binding, context, server) ?: return@setOnClickListener
            testConnection(context, scope, typed)
        }

        // Scan uses the same typed connection as Test, so both report the same field errors for
        // the same input.
        binding.buttonScan.setOnClickListener {
            val typed = typedServer(binding, context, server) ?: return@setOnClickListener
            DeviceScanDialog.show(context, scope, typed)
        }

        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
            .setTitle(
                if (server.name.isEmpty()) R.string.action_add_server else R.string.action_edit_server
            )
            .setView(binding.root)
            // Save gets its listener once shown, so a validation error keeps the
            // dialog open.
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener {
                    // Clears every field's error first, so only the field named by this outcome
                    // shows one.
                    fieldLayouts.values.forEach { it.error = null }
                    val outcome = com.cynonex.modbusclient.project.NetworkServerValidator.validate(
                        server = server,
                        nameRaw = binding.inputName.text?.toString().orEmpty(),
                        hostRaw = binding.inputHost.text?.toString().orEmpty(),
                        portRaw = binding.inputPort.text?.toString().orEmpty(),
                        intervalRaw = binding.inputPollInterval.text?.toString().orEmpty(),
                        others = others,
                        readGrouping = com.cynonex.modbusclient.ReadGrouping.fromLabel(binding.inputGrouping.text.toString()),
                        sharedReads = com.cynonex.modbusclient.SharedReads.fromLabel(binding.inputSharedReads.text.toString())
                    )
                    // On Invalid, the message goes on the layout mapped to outcome.field and that
                    // layout takes focus. A field missing from the map shows nothing, and the
                    // dialog stays open either way.
                    when (outcome) {
                        is com.cynonex.modbusclient.project.ServerValidation.Invalid ->
                            fieldLayouts[outcome.field]?.let { layout ->
                                layout.error = outcome.message
                                layout.requestFocus()
                            }
                        is com.cynonex.modbusclient.project.ServerValidation.Valid -> {
                            onSave(outcome.server)
                            dialog.dismiss()
                        }
                    }
                }
        }
        dialog.show()
    }

    /**
     * The connection as shown on the screen, or a field error and no result.
     * Test and scan both work from what is typed.
     */
    private fun typedServer(
        binding: com.cynonex.modbusclient.databinding.DialogServerBinding,
        context: Context,
        server: NetworkServer,
    ): NetworkServer? {
        // Clears both errors so that a corrected field drops its old message.
        binding.layoutHost.error = null
        binding.layoutPort.error = null
        val host = binding.inputHost.text?.toString()?.trim().orEmpty()
        // Blank or non-numeric input gives null here and is rejected below.
        val port = binding.inputPort.text?.toString()?.trim()?.toIntOrNull()
        if (host.isEmpty()) {
            binding.layoutHost.error = context.getString(R.string.test_needs_address)
            return null
        }
        // For example, "0" and "70000" are rejected while "502" passes. Host and port share the
        // same message string.
        if (port == null || port !in 1..65535) {
            binding.layoutPort.error = context.getString(R.string.test_needs_address)
            return null
        }
        // copy keeps every other field from the server passed in, such as its name and poll
        // interval, even if those were edited but not yet saved.
        return server.copy(host = host, port = port)
    }

    /** Tries the typed connection and reports the outcome. */
    internal fun testConnection(
        context: Context,
        scope: kotlinx.coroutines.CoroutineScope,
        server: NetworkServer,
    ) {
        val address = "${server.host}:${server.port}"
        // Not cancelable, so the waiting dialog stays until the launched work closes it.
        val waiting = MaterialAlertDialogBuilder(context)
            .setMessage(context.getString(R.string.test_running, address))
            .setCancelable(false)
            .show()
        // Runs in the caller's scope, so the test lives only as long as that scope does.
        scope.launch {
            // Connects off the main thread, closes the waiting dialog and shows the outcome.
            showTestConnectionResult(waiting, context, server, address)
        }
    }

    // ---- Widget library -------------------------------------------------

    /**
     * The palette, as one picker: every widget type with an icon and a word for
     * what it does, plus paste when something is copied.
     */
    fun showWidgetLibrary(
        context: Context,
        canPaste: Boolean,
        onPick: (WidgetKind) -> Unit,
        onPaste: () -> Unit,
        only: List<WidgetKind> = WidgetKind.entries,
    ) {
        val binding = com.cynonex.modbusclient.databinding.SheetListBinding
            .inflate(LayoutInflater.from(context))
        val sheet = expandedSheet(context, binding.root)
        binding.textTitle.setText(R.string.title_widget_library)
        binding.textSubtitle.setText(R.string.hint_widget_library)
        // The library only picks, so the add button is hidden.
        binding.buttonAdd.visibility = android.view.View.GONE

        // One row per kind in only, in list order. The default lists every WidgetKind entry.
        only.forEach { kind ->
            val row = com.cynonex.modbusclient.databinding.ItemSheetRowBinding
                .inflate(LayoutInflater.from(context), binding.rows, true)
            row.icon.setImageResource(iconFor(kind))
            row.textTitle.text = kind.label
            row.textSubtitle.text = context.getString(descriptionFor(kind))
            // Library rows have nothing to edit or delete, so both buttons are hidden.
            row.buttonEdit.visibility = android.view.View.GONE
            row.buttonDelete.visibility = android.view.View.GONE
            // The pick is reported before the sheet closes, so the caller receives the kind even
            // though the sheet is gone right after.
            row.root.setOnClickListener {
                onPick(kind)
                sheet.dismiss()
            }
        }

        // The paste row comes after all widget rows and appears only when canPaste is true.
        if (canPaste) {
            val row = com.cynonex.modbusclient.databinding.ItemSheetRowBinding
                .inflate(LayoutInflater.from(context), binding.rows, true)
            row.icon.setImageResource(R.drawable.ic_paste)
            row.textTitle.setText(R.string.action_paste)
            row.textSubtitle.setText(R.string.hint_paste)
            row.buttonEdit.visibility = android.view.View.GONE
            row.buttonDelete.visibility = android.view.View.GONE
            row.root.setOnClickListener {
                onPaste()
                sheet.dismiss()
            }
        }

        binding.buttonClose.setOnClickListener { sheet.dismiss() }
        sheet.show()
    }

    /**
     * The when is exhaustive over the WidgetKind enum, so a new kind fails to compile until it is
     * mapped here and in descriptionFor.
     */
    @androidx.annotation.DrawableRes
    fun iconFor(kind: WidgetKind): Int = when (kind) {
        WidgetKind.DISPLAY -> R.drawable.ic_widget_display
        WidgetKind.ENTRY -> R.drawable.ic_widget_entry
        WidgetKind.BIT_DISPLAY -> R.drawable.ic_widget_lamp
        WidgetKind.BIT_ENTRY -> R.drawable.ic_widget_switch
        WidgetKind.LABEL -> R.drawable.ic_widget_label
        WidgetKind.NAV_BUTTON -> R.drawable.ic_widget_nav
        WidgetKind.SHAPE -> R.drawable.ic_widget_shape
        WidgetKind.IMAGE -> R.drawable.ic_widget_image
        WidgetKind.GAUGE -> R.drawable.ic_widget_gauge
        WidgetKind.SLIDER -> R.drawable.ic_widget_slider
        WidgetKind.BAR -> R.drawable.ic_widget_bar
        WidgetKind.LIST -> R.drawable.ic_widget_list
        WidgetKind.TREND -> R.drawable.ic_widget_trend
        WidgetKind.BAR_CHART -> R.drawable.ic_widget_bar_chart
        WidgetKind.TAG -> R.drawable.ic_widget_tag
    }

    /**
     * Must stay in step with iconFor, since each library row shows both values for the same kind.
     */
    @androidx.annotation.StringRes
    private fun descriptionFor(kind: WidgetKind): Int = when (kind) {
        WidgetKind.DISPLAY -> R.string.widget_desc_display
        WidgetKind.ENTRY -> R.string.widget_desc_entry
        WidgetKind.BIT_DISPLAY -> R.string.widget_desc_lamp
        WidgetKind.BIT_ENTRY -> R.string.widget_desc_switch
        WidgetKind.LABEL -> R.string.widget_desc_label
        WidgetKind.NAV_BUTTON -> R.string.widget_desc_nav
        WidgetKind.SHAPE -> R.string.widget_desc_shape
        WidgetKind.IMAGE -> R.string.widget_desc_image
        WidgetKind.GAUGE -> R.string.widget_desc_gauge
        WidgetKind.SLIDER -> R.string.widget_desc_slider
        WidgetKind.BAR -> R.string.widget_desc_bar
        WidgetKind.LIST -> R.string.widget_desc_list
        WidgetKind.TREND -> R.string.widget_desc_trend
        WidgetKind.BAR_CHART -> R.string.widget_desc_bar_chart
        WidgetKind.TAG -> R.string.widget_desc_tag
    }

    // ---- Callback bundles -----------------------------------------------

    class PageCallbacks(
        val onOpen: (Page) -> Unit,
        val onSave: (Page) -> String?,
        val onAdd: (Page) -> Unit,
        val onDelete: (Page) -> String?,
        val newId: () -> String,
        val canAddRulePage: () -> Boolean = { true },
        val onMoveRule: (Page, Boolean) -> String? = { _, _ -> null },
        val onToggleRule: (Page, Boolean) -> String? = { _, _ -> null },
        val rulePages: () -> List<Page> = { emptyList() },
        val deleteWarning: (Page) -> String = { "" },
        val locked: () -> Boolean = { false }
    )

    /**
     * Unlike PageCallbacks, onSave and onAdd here return nothing. Only onDelete can report a
     * refusal.
     */
    class ServerCallbacks(
        val onSave: (NetworkServer) -> Unit,
        val onAdd: (NetworkServer) -> Unit,
        /** Why the delete was refused, or null when it happened. */
        val onDelete: (NetworkServer) -> String?,
        val newId: () -> String,
        /** Opens the built-in emulator; the second argument redraws the sheet afterwards. */
        val onEmulator: (NetworkServer, () -> Unit) -> Unit
    )

    /** Outline drawn around a colour swatch. */
    private const val SWATCH_OUTLINE = 0xFF3F4C5A.toInt()

    /** Timeout for the connection test. */
    const val TEST_TIMEOUT_MS = 3000
}

/**
 * Holds the same ARGB value as ManagerSheets.SWATCH_OUTLINE. That constant is private to the
 * object, so the top-level paintSwatch uses this one.
 */
private const val FILE_SWATCH_OUTLINE = 0xFF3F4C5A.toInt()

/** Repaints a colour button: a square icon with rounded corners and a visible border, plus the short hex in its label. */
internal fun paintSwatch(button: MaterialButton, color: Int, label: String) {
    // Takes the density from the button's own resources, so no separate Context is needed.
    val density = button.resources.displayMetrics.density
    button.iconTint = null
    button.icon = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = 4f * density
        setColor(color)
        setStroke((1.5f * density).toInt(), FILE_SWATCH_OUTLINE)
        val s = (20 * density).toInt()
        setSize(s, s)
    }
    // The caller's label and the short hex both fill the color_button format string, so the button
    // names what it colours and the value it holds.
    button.text = button.context.getString(R.string.color_button, label, Palette.toShortHex(color))
}
