/*
 * Runs a modal dialog that edits one logic action and returns the edited copy through onSave.
 * show() copies every field of the original into shared Ref cells, wires the widget listeners to
 * those cells, and fills in the refresh and redraw cells before the first redraw. Redraw goes
 * through layout(), which shows only the groups for the current kind and rebinds the value fields.
 * Save goes through handleConfirmClick. It checks only the current kind's fields, builds a fresh
 * LogicAction with current(), and dismisses the dialog only when no field was flagged. The kinds
 * list is filtered by allowed(), so page and message actions stay unique among the siblings.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.SmsText
import com.cynonex.modbusclient.databinding.DialogLogicActionBinding
import com.cynonex.modbusclient.logic.ActionKind
import com.cynonex.modbusclient.logic.Branch
import com.cynonex.modbusclient.logic.LogicAction
import com.cynonex.modbusclient.logic.LogicCompiler
import com.cynonex.modbusclient.logic.LogicIssue
import com.cynonex.modbusclient.logic.LogicTag
import com.cynonex.modbusclient.logic.LogicValue
import kotlin.jvm.internal.Ref

/**
 * Edits one action inside a branch: writing a tag, stepping a tag up or down,
 * sending an SMS, switching the page, and showing or closing a message.
 */
object ActionEditorDialog {

    /**
     * Maps each kind to its label. The when lists every ActionKind, so a new kind fails to compile
     * here until it gets a label.
     */
    fun kindLabel(context: Context, kind: ActionKind): String = context.getString(
        when (kind) {
            ActionKind.WRITE -> R.string.logic_kind_write
            ActionKind.STEP -> R.string.logic_kind_step
            ActionKind.SMS -> R.string.logic_kind_sms
            ActionKind.PAGE -> R.string.logic_kind_page
            ActionKind.SHOW_MESSAGE -> R.string.logic_kind_show
            ActionKind.CLOSE_MESSAGE -> R.string.logic_kind_close
        }
    )

    /**
     * Gives the explanation shown under the kind picker. layout() uses it as the first line of
     * textKindHint.
     */
    private fun kindHint(context: Context, kind: ActionKind): String = context.getString(
        when (kind) {
            ActionKind.WRITE -> R.string.logic_hint_kind_write
            ActionKind.STEP -> R.string.logic_hint_kind_step
            ActionKind.SMS -> R.string.logic_hint_kind_sms
            ActionKind.PAGE -> R.string.logic_hint_kind_page
            ActionKind.SHOW_MESSAGE -> R.string.logic_hint_kind_show
            ActionKind.CLOSE_MESSAGE -> R.string.logic_hint_kind_close
        }
    )

    /**
     * The order here is the order of the kind dropdown. handleItemClick turns a clicked position
     * back into a kind with KINDS[position], so the labels in show() must be built from this same
     * list.
     */
    internal val KINDS = listOf(
        ActionKind.WRITE,
        ActionKind.STEP,
        ActionKind.SMS,
        ActionKind.PAGE,
        ActionKind.SHOW_MESSAGE,
        ActionKind.CLOSE_MESSAGE
    )

    fun show(
        context: Context,
        env: BlockEditorSheet.Env,
        branch: Branch,
        original: LogicAction,
        siblings: List<LogicAction>,
        issuesFor: (LogicAction) -> List<LogicIssue>,
        onSave: (LogicAction) -> Unit
    ) {
        // One binding for the whole dialog. Every listener below reaches its views through it.
        val binding = DialogLogicActionBinding.inflate(LayoutInflater.from(context))
        // Both are cells because the closures refer to each other and redraw refers to itself.
        // Both are assigned before the first redraw() at the end of show; calling either earlier
        // throws.
        val refresh = Ref.ObjectRef<() -> Unit>()
        val redraw = Ref.ObjectRef<() -> Unit>()
        // The callback reads refresh.element only when it runs, so LogicFields can be built before
        // refresh is assigned further down.
        val fields = LogicFields(context, env) { refresh.element() }

        // Working copies of the action. The original is never changed, and cancel just drops these
        // copies. Each is a shared cell, so the listener classes below see each other's edits.
        val kind = Ref.ObjectRef<ActionKind>().apply { element = original.kind }
        val tagId = Ref.ObjectRef<String>().apply { element = original.tagId }
        val value = Ref.ObjectRef<LogicValue>().apply { element = original.value }
        val up = Ref.BooleanRef().apply { element = original.up }
        val step = Ref.ObjectRef<LogicValue>().apply { element = original.step }
        val limit = Ref.ObjectRef<LogicValue>().apply { element = original.limit }
        // The SMS action stores its recipients as a list. The first two entries fill the two
        // pickers, and an empty string stands for no choice.
        val firstId = Ref.ObjectRef<String>().apply { element = original.phoneIds.getOrElse(0) { "" } }
        val secondId = Ref.ObjectRef<String>().apply { element = original.phoneIds.getOrElse(1) { "" } }
        val messageId = Ref.ObjectRef<String>().apply { element = original.messageId }
        val pageId = Ref.ObjectRef<String>().apply { element = original.pageId }
        // These text cells hold what the number boxes show. They start from each constant and are
        // parsed again on save, so a half-typed entry survives a redraw.
        val valueText = Ref.ObjectRef<String>().apply { element = LogicCompiler.plain(original.value.constant) }
        val stepText = Ref.ObjectRef<String>().apply { element = LogicCompiler.plain(original.step.constant) }
        val limitText = Ref.ObjectRef<String>().apply { element = LogicCompiler.plain(original.limit.constant) }

        // Clamped to the range save accepts. A stored 0 shows as 1 and a stored 2000 shows as
        // 1440.
        binding.inputGap.setText(original.minGapMinutes.coerceIn(1, 1440).toString())
        binding.inputText.setText(original.text.take(200))

        // These flags feed allowed(). Because allowed() always passes the original's own kind, an
        // action that is already a page or message action never blocks itself.
        val hasPage = siblings.any { it.kind == ActionKind.PAGE }
        val hasMessage = siblings.any {
            it.kind == ActionKind.SHOW_MESSAGE || it.kind == ActionKind.CLOSE_MESSAGE
        }

        val none = context.getString(R.string.sms_none)
        // Position 0 of both lists is the "none" entry. That is why the click handlers subtract
        // one before indexing env.phones or env.messages.
        val phoneNames = listOf(none) + env.phones.map { it.displayName() }
        val messageNames = listOf(none) + env.messages.map { it.displayTitle() }
        binding.inputFirst.setSimpleItems(phoneNames.toTypedArray())
        binding.inputSecond.setSimpleItems(phoneNames.toTypedArray())
        binding.inputMessage.setSimpleItems(messageNames.toTypedArray())
        // The false argument sets the text without filtering the dropdown, so the full list still
        // shows on the next open.
        binding.inputFirst.setText(phoneLabel(none, env, context, firstId.element), false)
        binding.inputSecond.setText(phoneLabel(none, env, context, secondId.element), false)
        binding.inputMessage.setText(messageLabel(none, env, context, messageId.element), false)

        binding.textNoTelephony.isVisible = !env.hasTelephony
        binding.buttonSmsGrant.setOnClickListener { env.requestSms?.invoke() }

        // The same-number error sits on the second field but depends on both choices. Changing the
        // first clears both errors. For example, position 2 picks env.phones[1].
        binding.inputFirst.setOnItemClickListener { _, _, position, _ ->
            firstId.element = if (position == 0) "" else env.phones[position - 1].id
            binding.layoutFirst.error = null
            binding.layoutSecond.error = null
            refresh.element()
        }
        // Only the second field's error can be affected by this choice, so only that error is
        // cleared.
        binding.inputSecond.setOnItemClickListener { _, _, position, _ ->
            secondId.element = if (position == 0) "" else env.phones[position - 1].id
            binding.layoutSecond.error = null
            refresh.element()
        }
        // The preview and cost line follow the chosen message. Position 0 clears them because no
        // message has an empty id.
        binding.inputMessage.setOnItemClickListener { _, _, position, _ ->
            messageId.element = if (position == 0) "" else env.messages[position - 1].id
            showSmsPreview(env, binding, context, { messageId.element })
            refresh.element()
        }
        // Any edit clears the range error that save set. Save checks the gap again on the next
        // tap.
        binding.inputGap.doAfterTextChanged {
            binding.layoutGap.error = null
            refresh.element()
        }
        // Fills the preview once for the message the original action already had.
        showSmsPreview(env, binding, context, { messageId.element })

        // The "previous page" entry is appended after all pages, so its position equals
        // env.pages.size.
        val pageTitles = env.pages.map { it.name } + context.getString(R.string.logic_page_previous)
        binding.inputPage.setSimpleItems(pageTitles.toTypedArray())
        // "@previous" shows its label and an empty id shows a blank field. An id that no longer
        // matches any page shows the missing-source label.
        binding.inputPage.setText(
            when (pageId.element) {
                "@previous" -> context.getString(R.string.logic_page_previous)
                "" -> ""
                else -> env.pages.firstOrNull { it.id == pageId.element }?.name
                    ?: context.getString(R.string.block_source_missing)
            },
            false
        )
        // With 3 pages, positions 0 to 2 return those page ids. Position 3 gets null from
        // getOrNull and falls back to "@previous".
        binding.inputPage.setOnItemClickListener { _, _, position, _ ->
            // Positions past the page list pick the "previous page" entry.
            pageId.element = env.pages.getOrNull(position)?.id ?: "@previous"
            refresh.element()
        }
        binding.inputText.doAfterTextChanged { refresh.element() }

        binding.buttonTarget.setOnClickListener(ActionTargetClick(tagId, fields, context, env, value, valueText, kind, redraw))
        // The toggle group calls back for buttons being unchecked as well. Only the newly checked
        // button is handled. The check() call in layout() also ends up here and writes the value
        // that is already stored.
        binding.toggleBit.addOnButtonCheckedListener { _, checked, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            value.element = LogicValue(constant = if (checked == R.id.buttonBitOn) 1.0 else 0.0)
            refresh.element()
        }
        // The limit hint follows the direction at once, before the next redraw rebinds the limit
        // field with the same label.
        binding.toggleDirection.addOnButtonCheckedListener { _, checked, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            up.element = checked == R.id.buttonStepUp
            binding.valueLimit.layoutValue.hint = context.getString(
                if (up.element) R.string.logic_label_limit_up else R.string.logic_label_limit_down
            )
            refresh.element()
        }

        // Both cells must be filled before redraw.element() runs at the end of show(), and before
        // any listener above can fire.
        refresh.element = RefreshActionIssues(fields, binding, tagId, issuesFor, kind, value, valueText, up, step, stepText, limit, limitText, firstId, secondId, messageId, original, pageId, env)
        redraw.element = RedrawActionLayout(refresh, kind, binding, context, fields, tagId, value, valueText, up, step, stepText, limit, limitText, env, original, hasPage, hasMessage, redraw)
        val kindLabels = KINDS.map { kindLabel(context, it) }
        // The adapter asks its predicate by position. Positions match KINDS because kindLabels is
        // mapped from KINDS in order.
        binding.inputKind.setAdapter(KindAdapter(context, kindLabels, ActionKindAllowed(original, hasPage, hasMessage)))
        // The false argument stops the dropdown from filtering down to this one label.
        binding.inputKind.setText(kindLabel(context, kind.element), false)
        binding.inputKind.setOnItemClickListener(ActionKindPicked(binding, context, kind, env, redraw, original, hasPage, hasMessage))

        // The positive button gets a null listener here. Its real listener is installed once the
        // dialog is shown, so a failed check can leave the dialog open.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(
                if (branch == Branch.THEN) R.string.logic_title_action_then
                else R.string.logic_title_action_else
            )
            .setView(binding.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // The permission note is checked again whenever the dialog's window regains focus. For
        // example, the user may have granted SMS access in another window and come back.
        val focus = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) showSmsPermission({ kind.element }, env, binding)
        }
        binding.root.viewTreeObserver.addOnWindowFocusChangeListener(focus)
        // A ViewTreeObserver that is no longer alive throws when a listener is removed from it,
        // hence the isAlive check. Removing the listener keeps it from outliving the dialog.
        dialog.setOnDismissListener {
            if (binding.root.viewTreeObserver.isAlive) {
                binding.root.viewTreeObserver.removeOnWindowFocusChangeListener(focus)
            }
        }
        // AlertDialog.getButton returns a button only after the dialog has been shown. That is why
        // the save listener is attached from the show listener and not before show().
        dialog.setOnShowListener(ActionDialogShown(dialog, context, tagId, kind, value, binding, valueText, step, stepText, limit, limitText, firstId, onSave, env, secondId, up, messageId, original, pageId))
        // Runs before dialog.show() so the first frame already shows only the groups for the
        // starting kind.
        redraw.element()
        dialog.show()
    }

    /** The target button's click: picks the tag the action writes or steps. */
    internal fun handleClick(
        tagId: Ref.ObjectRef<String>,
        fields: LogicFields,
        context: Context,
        env: BlockEditorSheet.Env,
        value: Ref.ObjectRef<LogicValue>,
        valueText: Ref.ObjectRef<String>,
        kind: Ref.ObjectRef<ActionKind>,
        redraw: Ref.ObjectRef<() -> Unit>,
        view: View
    ) {
        // The cells are wrapped as getters and setters. redraw.element is read at click time,
        // after show() has assigned it.
        pickTarget(
            { kind.element }, fields, context, env,
            { tagId.element }, { tagId.element = it },
            { value.element }, { value.element = it }, { valueText.element }, { valueText.element = it },
            redraw.element
        )
    }

    /** A kind picked in the kind list: switches the action to it when allowed. */
    internal fun handleItemClick(
        binding: DialogLogicActionBinding,
        context: Context,
        kind: Ref.ObjectRef<ActionKind>,
        env: BlockEditorSheet.Env,
        redraw: Ref.ObjectRef<() -> Unit>,
        original: LogicAction,
        hasPage: Boolean,
        hasMessage: Boolean,
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // The position indexes KINDS directly, which relies on the adapter labels being in KINDS
        // order.
        val next = KINDS[position]
        // The text field already shows the tapped label, so a refused kind gets the current kind's
        // label back and nothing else changes.
        if (!allowed(original, hasPage, hasMessage, next)) {
            binding.inputKind.setText(kindLabel(context, kind.element), false)
            return
        }
        // Picking the same kind again skips the redraw, so values already typed stay bound.
        if (next == kind.element) { return }
        kind.element = next
        // Asks for SMS permission right away on switching to SMS. It asks only when the device has
        // telephony and the permission is missing.
        if (kind.element == ActionKind.SMS && env.hasTelephony && !env.maySendSms()) {
            env.requestSms?.invoke()
        }
        redraw.element()
    }

    /** The dialog shown: the save button gets its checking listener. */
    internal fun handleShow(
        dialog: AlertDialog,
        context: Context,
        tagId: Ref.ObjectRef<String>,
        kind: Ref.ObjectRef<ActionKind>,
        value: Ref.ObjectRef<LogicValue>,
        binding: DialogLogicActionBinding,
        valueText: Ref.ObjectRef<String>,
        step: Ref.ObjectRef<LogicValue>,
        stepText: Ref.ObjectRef<String>,
        limit: Ref.ObjectRef<LogicValue>,
        limitText: Ref.ObjectRef<String>,
        firstId: Ref.ObjectRef<String>,
        onSave: (LogicAction) -> Unit,
        env: BlockEditorSheet.Env,
        secondId: Ref.ObjectRef<String>,
        up: Ref.BooleanRef,
        messageId: Ref.ObjectRef<String>,
        original: LogicAction,
        pageId: Ref.ObjectRef<String>,
        dialogInterface: DialogInterface?
    ) {
        // Replaces AlertDialog's default click handling, which would dismiss the dialog before any
        // check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ActionSaveClick(context, tagId, kind, value, binding, valueText, step, stepText, limit, limitText, firstId, onSave, dialog, env, secondId, up, messageId, original, pageId))
    }

    /** Save: checks the fields of the current kind, then hands the built action to onSave. */
    internal fun handleConfirmClick(
        context: Context,
        tagId: Ref.ObjectRef<String>,
        kind: Ref.ObjectRef<ActionKind>,
        value: Ref.ObjectRef<LogicValue>,
        binding: DialogLogicActionBinding,
        valueText: Ref.ObjectRef<String>,
        step: Ref.ObjectRef<LogicValue>,
        stepText: Ref.ObjectRef<String>,
        limit: Ref.ObjectRef<LogicValue>,
        limitText: Ref.ObjectRef<String>,
        firstId: Ref.ObjectRef<String>,
        onSave: (LogicAction) -> Unit,
        dialog: AlertDialog,
        env: BlockEditorSheet.Env,
        secondId: Ref.ObjectRef<String>,
        up: Ref.BooleanRef,
        messageId: Ref.ObjectRef<String>,
        original: LogicAction,
        pageId: Ref.ObjectRef<String>,
        view: View
    ) {
        val errorText = context.getString(R.string.error_number)
        // Each check sets this flag instead of returning early, so every invalid field of the kind
        // shows its error at once.
        var blocked = false
        when (kind.element) {
            ActionKind.WRITE -> {
                // A write needs a typed number unless the target is a bit tag, where the toggle
                // supplies 0 or 1, or the value comes from a tag. A missing or unknown target
                // counts as not a bit here.
                if (targetTag(env, { tagId.element })?.isBit != true && !value.element.fromTag
                    && BlockEditorSheet.parseNumber(valueText.element) == null
                ) {
                    binding.valueWrite.layoutValue.error = errorText
                    blocked = true
                }
            }

            ActionKind.STEP -> {
                // The step must parse and be above zero unless it comes from a tag. "abc" gets the
                // number error, while "0" or "-2" gets the positive-step error.
                val by = BlockEditorSheet.parseNumber(stepText.element)
                if (!step.element.fromTag && (by == null || by <= 0.0)) {
                    binding.valueStep.layoutValue.error = if (by == null) errorText
                    else context.getString(R.string.logic_error_step_positive)
                    blocked = true
                }
                // Any parsable limit passes, including zero and negative numbers.
                if (!limit.element.fromTag && BlockEditorSheet.parseNumber(limitText.element) == null) {
                    binding.valueLimit.layoutValue.error = errorText
                    blocked = true
                }
            }
            ActionKind.SMS -> {
                // The field is read straight from the view. A blank entry, "0" and "1441" all
                // fail.
                val gap = binding.inputGap.text?.toString()?.trim()?.toIntOrNull()
                if (gap == null || gap !in 1..1440) {
                    binding.layoutGap.error = context.getString(R.string.error_range, 1, 1440)
                    blocked = true
                }
                // Two empty pickers pass. Only the same non-empty phone chosen twice is refused.
                if (firstId.element.isNotEmpty() && firstId.element == secondId.element) {
                    binding.layoutSecond.error = context.getString(R.string.logic_error_same_number)
                    blocked = true
                }
            }

            // These kinds carry no numeric fields, so they always pass. An empty page id or blank
            // message text is not checked here.
            ActionKind.PAGE,
            ActionKind.SHOW_MESSAGE,
            ActionKind.CLOSE_MESSAGE -> Unit
        }
        if (blocked) return
        // onSave gets a freshly built action. The dialog is dismissed after the callback has
        // returned.
        onSave(currentAction(kind, tagId, value, valueText, up, step, stepText, limit, limitText, firstId, secondId, messageId, binding, original, pageId, env))
        dialog.dismiss()
    }

    /** The action as it would be saved now, built from the dialog's cells. */
    internal fun currentAction(
        kind: Ref.ObjectRef<ActionKind>,
        tagId: Ref.ObjectRef<String>,
        value: Ref.ObjectRef<LogicValue>, valueText: Ref.ObjectRef<String>,
        up: Ref.BooleanRef,
        step: Ref.ObjectRef<LogicValue>, stepText: Ref.ObjectRef<String>,
        limit: Ref.ObjectRef<LogicValue>, limitText: Ref.ObjectRef<String>,
        firstId: Ref.ObjectRef<String>, secondId: Ref.ObjectRef<String>, messageId: Ref.ObjectRef<String>,
        binding: DialogLogicActionBinding, original: LogicAction,
        pageId: Ref.ObjectRef<String>,
        env: BlockEditorSheet.Env
    ): LogicAction = current(
        { kind.element },
        { tagId.element },
        { value.element }, { valueText.element },
        { up.element },
        { step.element }, { stepText.element },
        { limit.element }, { limitText.element },
        { firstId.element }, { secondId.element }, { messageId.element },
        binding, original, { pageId.element }, env
    )

    /** Rebuilds which groups show and rebinds the value fields for the current kind. */
    internal fun showLayout(
        kind: Ref.ObjectRef<ActionKind>,
        binding: DialogLogicActionBinding,
        context: Context,
        fields: LogicFields,
        tagId: Ref.ObjectRef<String>,
        value: Ref.ObjectRef<LogicValue>, valueText: Ref.ObjectRef<String>,
        up: Ref.BooleanRef,
        step: Ref.ObjectRef<LogicValue>, stepText: Ref.ObjectRef<String>,
        limit: Ref.ObjectRef<LogicValue>, limitText: Ref.ObjectRef<String>,
        env: BlockEditorSheet.Env,
        original: LogicAction,
        hasPage: Boolean, hasMessage: Boolean,
        redraw: Ref.ObjectRef<() -> Unit>
    ) {
        // Hands the cells to layout() as getter and setter pairs. redraw.element is read now, so
        // this must run after show() has assigned it.
        binding.layout(
            { kind.element }, context, fields,
            { tagId.element },
            { value.element }, { value.element = it }, { valueText.element }, { valueText.element = it },
            { up.element },
            { step.element }, { step.element = it }, { stepText.element }, { stepText.element = it },
            { limit.element }, { limit.element = it }, { limitText.element }, { limitText.element = it },
            env, original, hasPage, hasMessage,
            redraw.element
        )
    }

    /**
     * Page actions and show/close message actions may appear only once among the
     * siblings; the kind the action already has always stays allowed.
     */
    internal fun allowed(
        original: LogicAction,
        hasPage: Boolean,
        hasMessage: Boolean,
        kind: ActionKind
    ): Boolean {
        // Keeping the original kind always allowed means that an action which is already the page
        // or message action can still be reopened and saved. For example, with original.kind PAGE
        // and hasPage true, PAGE still returns true.
        if (kind == original.kind) return true
        return when (kind) {
            ActionKind.PAGE -> !hasPage
            ActionKind.SHOW_MESSAGE,
            ActionKind.CLOSE_MESSAGE -> !hasMessage
            else -> true
        }
    }

    /** Disables and dims the kinds that are not allowed. */
    private class KindAdapter(
        context: Context,
        labels: List<String>,
        private val allowed: (Int) -> Boolean
    ) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
        /**
         * Disabled rows ignore taps in the dropdown list.
         */
        override fun isEnabled(position: Int): Boolean = allowed(position)

        /**
         * Returning false makes the list ask isEnabled for each row instead of treating all rows
         * as enabled.
         */
        override fun areAllItemsEnabled(): Boolean = false

        /**
         * The row view may be reused, so both the enabled state and the alpha are set on every
         * bind. Otherwise a recycled row could keep the wrong look.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return super.getView(position, convertView, parent).apply {
                isEnabled = allowed(position)
                alpha = if (allowed(position)) 1f else DISABLED_ALPHA
            }
        }
    }

    /**
     * Returns null when logicTags has no entry for the id. Callers treat that as a non-bit target.
     */
    private fun targetTag(env: BlockEditorSheet.Env, tagId: () -> String): LogicTag? =
        env.logicTags[tagId()]

    /**
     * Each branch passes only the fields of its kind. Every other field is left to LogicAction's
     * defaults, so data typed for a kind the user left is not saved.
     */
    private fun current(
        kind: () -> ActionKind,
        tagId: () -> String,
        value: () -> LogicValue, valueText: () -> String,
        up: () -> Boolean,
        step: () -> LogicValue, stepText: () -> String,
        limit: () -> LogicValue, limitText: () -> String,
        firstId: () -> String, secondId: () -> String, messageId: () -> String,
        binding: DialogLogicActionBinding, original: LogicAction,
        pageId: () -> String,
        env: BlockEditorSheet.Env
    ): LogicAction = when (kind()) {
        ActionKind.WRITE -> {
            val target = targetTag(env, tagId)
            LogicAction(
                kind = kind(),
                tagId = tagId(),
                value = when {
                    // A tag-bound value keeps only the tag link. The constant typed earlier is not
                    // carried into the saved action.
                    value().fromTag -> LogicValue(fromTag = true, tagId = value().tagId)
                    // A boolean tag is always 0/1.
                    target?.isBit == true ->
                        LogicValue(constant = if (value().constant == 0.0) 0.0 else 1.0)

                    else -> LogicValue(
                        constant = BlockEditorSheet.parseNumber(valueText()) ?: value().constant
                    )
                }
            )
        }

        // The step and the limit each resolve the same way as a write value: a tag link or the
        // parsed text, falling back to the stored constant.
        ActionKind.STEP -> {
            LogicAction(
                kind = kind(),
                tagId = tagId(),
                up = up(),
                step = if (step().fromTag) LogicValue(fromTag = true, tagId = step().tagId)
                else LogicValue(constant = BlockEditorSheet.parseNumber(stepText()) ?: step().constant),
                limit = if (limit().fromTag) LogicValue(fromTag = true, tagId = limit().tagId)
                else LogicValue(constant = BlockEditorSheet.parseNumber(limitText()) ?: limit().constant)
            )
        }

        // Empty picks are dropped and duplicates collapsed. ("", "p2") gives ["p2"], and ("p1",
        // "p1") would give ["p1"].
        ActionKind.SMS -> {
            LogicAction(
                kind = kind(),
                phoneIds = listOf(firstId(), secondId())
                    .filter { it.isNotEmpty() }
                    .distinct(),
                messageId = messageId(),
                minGapMinutes = binding.inputGap.text?.toString()?.trim()
                    ?.toIntOrNull()?.coerceIn(1, 1440) ?: original.minGapMinutes
            )
        }
        // Saves whatever page id the picker holds, "@previous" included.
        ActionKind.PAGE -> LogicAction(kind = kind(), pageId = pageId())
        ActionKind.SHOW_MESSAGE -> {
            LogicAction(
                kind = kind(),
                text = binding.inputText.text?.toString()?.trim().orEmpty()
            )
        }

        ActionKind.CLOSE_MESSAGE -> LogicAction(kind = kind())
    }

    /**
     * An empty id shows the "none" label. An id with no matching phone shows the missing-source
     * label instead of a blank.
     */
    private fun phoneLabel(
        none: String,
        env: BlockEditorSheet.Env,
        context: Context,
        id: String
    ): String {
        if (id.isEmpty()) return none
        return env.phones.firstOrNull { it.id == id }?.displayName()
            ?: context.getString(R.string.block_source_missing)
    }

    /**
     * Follows the same rules as phoneLabel, but for messages.
     */
    private fun messageLabel(
        none: String,
        env: BlockEditorSheet.Env,
        context: Context,
        id: String
    ): String {
        if (id.isEmpty()) return none
        return env.messages.firstOrNull { it.id == id }?.displayTitle()
            ?: context.getString(R.string.block_source_missing)
    }

    private fun showSmsPreview(
        env: BlockEditorSheet.Env,
        binding: DialogLogicActionBinding,
        context: Context,
        messageId: () -> String
    ) {
        // The preview is empty when no message matches the id. The cost line then stays blank
        // instead of reporting zero characters.
        val text = env.messages.firstOrNull { it.id == messageId() }?.text.orEmpty()
        binding.textPreview.text = text
        // The cost line is filled from the text's length, with its segment count and encoding
        // label taken from SmsText.
        binding.textCost.text = if (text.isEmpty()) "" else context.getString(
            R.string.sms_cost, text.length, SmsText.segments(text), SmsText.encodingLabel(text)
        )
    }

    private fun showSmsPermission(
        kind: () -> ActionKind,
        env: BlockEditorSheet.Env,
        binding: DialogLogicActionBinding
    ) {
        // The note shows only for an SMS action on a device with telephony that still lacks
        // permission. The grant button also needs a requestSms callback to call.
        val visible = kind() == ActionKind.SMS && env.hasTelephony && !env.maySendSms()
        binding.textSmsPermission.isVisible = visible
        binding.buttonSmsGrant.isVisible = visible && env.requestSms != null
    }

    private fun pickTarget(
        kind: () -> ActionKind,
        fields: LogicFields,
        context: Context,
        env: BlockEditorSheet.Env,
        tagId: () -> String, setTagId: (String) -> Unit,
        value: () -> LogicValue, setValue: (LogicValue) -> Unit,
        valueText: () -> String, setValueText: (String) -> Unit,
        redraw: () -> Unit
    ) {
        // A step target is chosen from writable numeric tags only. A write can target any writable
        // tag, bits included.
        val speed = kind() == ActionKind.STEP
        TagListSheet.show(
            context,
            if (speed) fields.writableNumeric else fields.writable,
            env.servers,
            if (speed) R.string.logic_title_pick_step_target else R.string.logic_title_pick_write_target,
            if (speed) R.string.logic_hint_pick_step_target else R.string.hint_pick_output_tag,
            if (speed) R.string.logic_pick_step_empty else R.string.pick_output_tag_empty
        ) { picked ->
            val wasBit = env.logicTags[tagId()]?.isBit == true
            // Compares the bit type of the old target with that of the newly picked one.
            val isBit = env.logicTags[picked.widget.id]?.isBit == true
            // Switching between a bit and a numeric target converts the written value.
            if (wasBit != isBit) {
                // Going from numeric to bit keeps the parsed text as the constant, so "7" becomes
                // on. A tag-bound value loses its tag link and keeps its constant. Going from bit
                // to numeric keeps the 0 or 1.
                setValue(
                    if (value().fromTag) LogicValue(constant = value().constant)
                    else if (isBit) LogicValue(
                        constant = BlockEditorSheet.parseNumber(valueText()) ?: value().constant
                    )
                    else value()
                )
                // Reads value() after setValue, so the text box shows the converted constant. A
                // bit value of 1.0 shows as text built from 1.0.
                if (!isBit) setValueText(LogicCompiler.plain(value().constant))
            }
            // The new id is set only after wasBit has been read from the old one. Then the layout
            // is redrawn for the new target type.
            setTagId(picked.widget.id)
            redraw()
        }
    }

    private fun pickBitTag(
        context: Context,
        fields: LogicFields,
        env: BlockEditorSheet.Env,
        value: () -> LogicValue,
        setValue: (LogicValue) -> Unit,
        redraw: () -> Unit
    ) {
        // Only bit tags are offered. The chosen tag becomes the source of the written value.
        TagListSheet.show(
            context,
            fields.bits,
            env.servers,
            R.string.logic_title_pick_bit_tag,
            R.string.logic_hint_pick_bit_tag,
            R.string.logic_pick_bit_empty
        ) { bit ->
            setValue(LogicValue(fromTag = true, constant = value().constant, tagId = bit.widget.id))
            // The constant is kept next to the tag link. Choosing on/off later starts from the
            // last switch state.
            redraw()
        }
    }

    private fun DialogLogicActionBinding.layout(
        kind: () -> ActionKind,
        context: Context,
        fields: LogicFields,
        tagId: () -> String,
        value: () -> LogicValue, setValue: (LogicValue) -> Unit,
        valueText: () -> String, setValueText: (String) -> Unit,
        up: () -> Boolean,
        step: () -> LogicValue, setStep: (LogicValue) -> Unit,
        stepText: () -> String, setStepText: (String) -> Unit,
        limit: () -> LogicValue, setLimit: (LogicValue) -> Unit,
        limitText: () -> String, setLimitText: (String) -> Unit,
        env: BlockEditorSheet.Env,
        original: LogicAction,
        hasPage: Boolean, hasMessage: Boolean,
        redraw: () -> Unit
    ) {
        val write = kind() == ActionKind.WRITE
        val speed = kind() == ActionKind.STEP
        // The hint names the current kind. An extra line is added when any kind in the list is
        // disabled, so the user can see why.
        textKindHint.text = buildString {
            append(kindHint(context, kind()))
            val unavailable = KINDS.firstOrNull {
                !allowed(original, hasPage, hasMessage, it)
            }
            if (unavailable != null) {
                append("\n").append(context.getString(R.string.logic_hint_kind_taken))
            }
        }

        // The target picker shows only for write and step actions. Its label changes with the
        // kind.
        groupTarget.isVisible = write || speed
        textTargetLabel.setText(
            if (speed) R.string.logic_label_step_target else R.string.logic_label_write_target
        )
        fields.paintTag(buttonTarget, tagId())
        val tag = targetTag(env, tagId)
        // bit is true only for a write to a known bit tag. Those writes use the on/off toggle
        // instead of a number box.
        val bit = write && tag?.isBit == true
        valueWrite.root.isVisible = write && !bit
        groupBit.isVisible = bit
        if (write && !bit) {
            // The first callback mirrors typed text into the text cell. The second handles a
            // change of source: null switches back to a constant parsed from the text, and a tag
            // id links the value to that tag.
            fields.bindValue(
                valueWrite,
                context.getString(R.string.logic_label_write_value),
                value(),
                valueText(),
                { setValueText(it) },
                { source ->
                    setValue(
                        if (source == null) LogicValue(
                            constant = BlockEditorSheet.parseNumber(valueText()) ?: value().constant
                        )
                        else LogicValue(fromTag = true, constant = value().constant, tagId = source)
                    )
                    redraw()
                }
            )
        }
        if (bit) {
            // The toggle hides while the value comes from a tag. The button below then shows that
            // tag.
            toggleBit.isVisible = !value().fromTag
            if (!value().fromTag) {
                // A constant of 0 selects off, and any other constant selects on.
                val id =
                    if (value().constant == 0.0) R.id.buttonBitOff else R.id.buttonBitOn
                // Checking only on a change avoids firing the toggle listener again on every
                // redraw.
                if (toggleBit.checkedButtonId != id) {
                    toggleBit.check(id)
                }
                buttonBitTag.setText(R.string.logic_or_a_bit_tag)
                buttonBitTag.setTextColor(
                    ContextCompat.getColorStateList(context, R.color.brand_primary)
                )
                buttonBitTag.setOnClickListener {
                    pickBitTag(context, fields, env, value, setValue, redraw)
                }
            } else {
                // With a tag already linked, the button shows that tag. Tapping it offers either
                // another bit tag or a return to a fixed on/off value.
                fields.paintTag(buttonBitTag, value().tagId)
                buttonBitTag.setOnClickListener {
                    val choices = arrayOf<CharSequence>(
                        context.getString(R.string.action_choose_other_tag),
                        context.getString(R.string.logic_action_use_on_off)
                    )
                    MaterialAlertDialogBuilder(context)
                        .setItems(choices) { _, item ->
                            if (item == 0) {
                                pickBitTag(context, fields, env, value, setValue, redraw)
                            } else {
                                // Dropping the tag link turns the kept constant back into 0 or 1.
                                // For example, 3.0 becomes on.
                                setValue(LogicValue(constant = if (value().constant == 0.0) 0.0 else 1.0))
                                redraw()
                            }
                        }
                        .show()
                }
            }
        }

        groupStep.isVisible = speed
        if (speed) {
            // The toggle is synced to the stored direction. It is checked only when it differs, so
            // its listener is not triggered on each redraw.
            val id = if (up()) R.id.buttonStepUp else R.id.buttonStepDown
            if (toggleDirection.checkedButtonId != id) {
                toggleDirection.check(id)
            }
            fields.bindValue(
                valueStep,
                context.getString(R.string.logic_label_step_by),
                step(),
                stepText(),
                { setStepText(it) },
                { source ->
                    setStep(
                        if (source == null) LogicValue(
                            constant = BlockEditorSheet.parseNumber(stepText()) ?: step().constant
                        )
                        else LogicValue(fromTag = true, constant = step().constant, tagId = source)
                    )
                    redraw()
                }
            )
            // The limit label depends on direction: one wording for counting up, another for
            // counting down.
            fields.bindValue(
                valueLimit,
                context.getString(
                    if (up()) R.string.logic_label_limit_up else R.string.logic_label_limit_down
                ),
                limit(),
                limitText(),
                { setLimitText(it) },
                { source ->
                    setLimit(
                        if (source == null) LogicValue(
                            constant = BlockEditorSheet.parseNumber(limitText()) ?: limit().constant
                        )
                        else LogicValue(fromTag = true, constant = limit().constant, tagId = source)
                    )
                    redraw()
                }
            )
        }

        // These groups show only for their own kind. The permission note is checked again on every
        // redraw, so a change of kind shows or hides it.
        groupSms.isVisible = kind() == ActionKind.SMS
        showSmsPermission(kind, env, this)
        layoutPage.isVisible = kind() == ActionKind.PAGE
        layoutText.isVisible = kind() == ActionKind.SHOW_MESSAGE
    }

    /**
     * Alpha for dropdown rows whose kind is not allowed. Allowed rows stay fully opaque.
     */
    private const val DISABLED_ALPHA = 0.38f
}
