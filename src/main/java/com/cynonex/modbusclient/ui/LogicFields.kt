/*
 * Builds the recurring widgets of the logic-block editor sheets from the project's tags, which it
 * sorts by what each tag supports in `env.logicTags`. Value rows switch between a typed number and
 * a live numeric tag. Manual rows hold an optional bit tag. Issue lines are coloured by severity.
 * Every typed edit goes through `watch`, which calls the row's own callback and then `changed`.
 * Tag choices come back from `TagListSheet` as the picked widget id, through the caller's lambda.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TagRef
import com.cynonex.modbusclient.databinding.ItemLogicManualBinding
import com.cynonex.modbusclient.databinding.ItemLogicValueBinding
import com.cynonex.modbusclient.logic.LogicIssue
import com.cynonex.modbusclient.logic.LogicValue

/**
 * The small recurring pieces every logic-block sheet is built from: text watchers,
 * the "value source" widget (a number OR a live tag), tag picking and issue lines.
 */
class LogicFields(
    private val context: Context,
    val env: BlockEditorSheet.Env,
    val changed: () -> Unit
) {

    // -- Tag filters over what the project really has --------------------------------

    val red = ContextCompat.getColor(context, R.color.status_error)
    val amber = ContextCompat.getColor(context, R.color.status_warning)
    val green = ContextCompat.getColor(context, R.color.status_ok)

    /**
     * A tag is kept only if it has a `logicTags` entry with a non-null type that is readable; `==
     * true` drops tags with no entry.
     */
    val readable: List<TagRef> = env.tags.filter {
        env.logicTags[it.widget.id]?.let { tag -> tag.type != null && tag.readable } == true
    }
    /**
     * Each list below filters `readable`, so a writable tag that is not readable never appears in
     * `writable` or `writableNumeric`.
     */
    val numeric: List<TagRef> = readable.filter { env.logicTags[it.widget.id]?.isNumeric == true }
    val bits: List<TagRef> = readable.filter { env.logicTags[it.widget.id]?.isBit == true }
    val writable: List<TagRef> = readable.filter { env.logicTags[it.widget.id]?.writable == true }
    val writableNumeric: List<TagRef> = writable.filter { env.logicTags[it.widget.id]?.isNumeric == true }

    /** `Tag (Page)` label for a referenced tag, or null when it no longer exists. */
    fun tagLabel(tagId: String): String? =
        env.tags.firstOrNull { it.widget.id == tagId }?.let {
            // Fills the string resource with the widget's tag name and its page name.
            context.getString(R.string.block_tag_on_page, it.widget.tag, it.pageName)
        }

    /** Paints a button that shows either a fixed number or a tag's name. */
    fun paintSource(button: MaterialButton, text: String, missing: Boolean) {
        button.text = text
        // A missing source gets red text and a red outline; otherwise the brand text colour and an
        // idle outline.
        if (missing) {
            button.setTextColor(red)
            button.strokeColor = ColorStateList.valueOf(red)
        } else {
            button.setTextColor(
                ContextCompat.getColorStateList(context, R.color.brand_primary)
            )
            button.strokeColor = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.status_idle)
            )
        }
    }

    /** Paints `button` for a tag id; `prefix` wraps the tag's label when given. */
    fun paintTag(button: MaterialButton, tagId: String, prefix: ((String) -> String)? = null) {
        // An empty id means no tag was ever chosen. It is painted red with the "unset" text, which
        // is different from a tag that no longer exists.
        if (tagId.isEmpty()) {
            paintSource(button, context.getString(R.string.block_source_unset), missing = true)
            return
        }
        // `label` is null when no project tag has this id. The prefix is then skipped, and the red
        // "missing" text is shown.
        val label = tagLabel(tagId)
        paintSource(
            button,
            label?.let { prefix?.invoke(it) ?: it }
                ?: context.getString(R.string.block_source_missing),
            missing = label == null
        )
    }

    /**
     * Wires one `TextWatcher` per field, removing the previous one first, so that
     * re-binding a row does not stack listeners.
     */
    fun watch(field: EditText, onText: (String) -> Unit) {
        (field.getTag(R.id.logic_watcher) as? TextWatcher)?.let { field.removeTextChangedListener(it) }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Only the after-change hook acts, so the callback sees the final text.
            override fun afterTextChanged(s: Editable?) {
                // A null `Editable` is reported as an empty string.
                onText(s?.toString().orEmpty())
                // `changed` runs after `onText`, so the row's new value is stored before the sheet
                // reacts.
                changed()
            }
        }
        field.addTextChangedListener(watcher)
        // The watcher is kept under a view tag key so the next `watch` or `bindValue` call can
        // find it and detach it.
        field.setTag(R.id.logic_watcher, watcher)
    }

    /**
     * A block input: either a typed number or the name of a live tag. The switch
     * between the two is the source button at the end of the row.
     */
    fun bindValue(
        row: ItemLogicValueBinding,
        hint: String,
        value: LogicValue,
        text: String,
        onText: (String) -> Unit,
        onTag: (String?) -> Unit
    ) {
        row.layoutValue.hint = hint
        row.layoutValue.error = null
        // In tag mode the number field is hidden, and the source button fills the row with no
        // width cap, so long labels fit.
        if (value.fromTag) {
            row.layoutValue.visibility = View.GONE
            paintTag(row.buttonTag, value.tagId)
            row.buttonTag.maxWidth = Int.MAX_VALUE
            row.buttonTag.layoutParams = row.buttonTag.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            // Choice 0 opens the tag picker again. Choice 1 passes null to `onTag`, which the
            // caller takes as going back to a typed number.
            row.buttonTag.setOnClickListener {
                MaterialAlertDialogBuilder(context)
                    .setItems(
                        arrayOf(
                            context.getString(R.string.action_choose_other_tag),
                            context.getString(R.string.action_use_number)
                        )
                    ) { _, which ->
                        if (which == 0) pickValueTag(onTag) else onTag(null)
                    }
                    .show()
            }
        } else {
            row.layoutValue.visibility = View.VISIBLE
            (row.inputValue.getTag(R.id.logic_watcher) as? TextWatcher)?.let {
                row.inputValue.removeTextChangedListener(it)
            }
            // The old watcher was detached just above, so this setText does not report a user edit
            // through `onText` and `changed`. `watch` then attaches a fresh one.
            row.inputValue.setText(text)
            watch(row.inputValue) {
                onText(it)
                // Typing clears any validation error shown on the field.
                row.layoutValue.error = null
            }
            row.buttonTag.text = context.getString(R.string.action_or_a_tag)
            row.buttonTag.setTextColor(
                ContextCompat.getColorStateList(context, R.color.brand_primary)
            )
            // Caps the button at 180 dp in pixels. For example, a density of 2.0 gives 360 px.
            row.buttonTag.maxWidth = (180 * context.resources.displayMetrics.density).toInt()
            row.buttonTag.layoutParams = row.buttonTag.layoutParams.apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // In number mode a click goes straight to the picker, with no menu.
            row.buttonTag.setOnClickListener { pickValueTag(onTag) }
        }
    }

    private fun pickValueTag(onTag: (String?) -> Unit) {
        // Only numeric readable tags are offered as value sources.
        TagListSheet.show(
            context, numeric, env.servers, R.string.title_pick_value_tag,
            R.string.hint_pick_value_tag, R.string.pick_logic_tag_empty
        ) { picked -> onTag(picked.widget.id) }
    }

    // -- Issues -------------------------------------------------------------------

    /** Shows a block's issues, one per line, optionally prefixed with a bullet. */
    fun showIssues(view: TextView, issues: List<LogicIssue>, bullet: Boolean = false) {
        // An empty list hides the line entirely.
        view.visibility = if (issues.isEmpty()) View.GONE else View.VISIBLE
        view.text = issues.joinToString("\n") { if (bullet) "• ${it.message}" else it.message }
        // Red if any issue is an error, otherwise amber. The empty case is amber but hidden.
        view.setTextColor(
            when {
                issues.isEmpty() -> amber
                issues.any { it.isError } -> red
                else -> amber
            }
        )
    }

    // -- Manual command tag ---------------------------------------------------------

    /** Manual-command tag row; only bit tags make sense for an on/off operator command. */
    fun bindManual(row: ItemLogicManualBinding, tagId: String, onChange: (String) -> Unit) {
        // An empty manual tag shows the "none" text in normal colours, because having no manual
        // tag is valid here, unlike `paintTag`'s red "unset".
        if (tagId.isEmpty()) {
            row.buttonManual.let {
                paintSource(it, context.getString(R.string.logic_manual_none), false)
            }
        } else {
            paintTag(row.buttonManual, tagId)
        }
        row.buttonManual.setOnClickListener {
            // `tagId` is the value captured when the row was bound. After `onChange`, the row must
            // be bound again for clicks and painting to follow the new tag.
            if (tagId.isEmpty()) {
                pickManualTag(onChange)
            } else {
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.logic_label_manual)
                    .setItems(
                        arrayOf(
                            context.getString(R.string.action_choose_other_tag),
                            context.getString(R.string.logic_manual_clear)
                        )
                    ) { _, which ->
                        if (which == 0) pickManualTag(onChange) else onChange("")
                    }
                    .show()
            }
        }
    }

    private fun pickManualTag(onChange: (String) -> Unit) {
        // Only bit tags are listed, since a manual command is on/off.
        TagListSheet.show(
            context, bits, env.servers,
            R.string.logic_title_pick_manual, R.string.logic_hint_pick_manual,
            R.string.logic_pick_bit_empty
        ) { picked -> onChange(picked.widget.id) }
    }

}
