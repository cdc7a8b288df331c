/*
 * Rebuilds the page manager sheet's list from scratch each time it is invoked. It reads the lock
 * state once, splits the current pages with PageVisibility.sheet, writes a count subtitle, then
 * clears and re-inflates every row. Tapping a row opens that page and closes the sheet. The edit,
 * delete, toggle and reorder handlers finish through the shared refresh reference, so whatever
 * function it holds runs again after each change.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cynonex.modbusclient.Features
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.ItemRulePageRowBinding
import com.cynonex.modbusclient.databinding.ItemSheetRowBinding
import com.cynonex.modbusclient.databinding.SheetListBinding
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.PageVisibility
import com.cynonex.modbusclient.ui.ManagerSheets.PageCallbacks
import kotlin.jvm.internal.Ref

/** Rebuilds the manager sheet's rows, screens above rule pages. */
internal class ShowPagesRefresh(
    private val callbacks: PageCallbacks,
    private val binding: SheetListBinding,
    private val pages: () -> List<Page>,
    private val context: Context,
    private val currentPageId: () -> String?,
    private val sheet: BottomSheetDialog,
    private val refresh: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {

    override fun invoke() {
        // The lock is read once per rebuild, so the add, edit, delete and more controls only
        // change visibility when the list is rebuilt again.
        val locked = callbacks.locked()
        binding.buttonAdd.isVisible = !locked
        // Split the pages into screens and rule pages.
        val sheetPages = PageVisibility.sheet(
            pages(), callbacks.rulePages(), Features.logic,
        )
        val screens = sheetPages.screens
        val rules = sheetPages.rules
        // With 3 screens and no rule pages the subtitle is only the page count. With 2 rule pages
        // it also gets " · " and the rule-page count.
        binding.textSubtitle.text = context.resources.getQuantityString(
            R.plurals.page_count,
            screens.size,
            screens.size,
        ) + if (rules.isEmpty()) {
            ""
        } else {
            " · " + context.resources.getQuantityString(
                R.plurals.rule_page_count,
                rules.size,
                rules.size,
            )
        }
        // Clearing first keeps repeated invokes from stacking a second copy of every row.
        binding.rows.removeAllViews()
        // Section headings appear only when there are rule pages. A list of screens alone has no
        // heading.
        if (rules.isNotEmpty()) {
            binding.rows.addView(ManagerSheets.sectionHeading(context, R.string.section_screens))
        }
        // Inflating with attachToParent set to true adds each row to binding.rows straight away,
        // in the order of the screens list.
        screens.forEach { page ->
            val row = ItemSheetRowBinding.inflate(
                LayoutInflater.from(context),
                binding.rows,
                true,
            )
            row.icon.setImageResource(page.icon.drawableRes)
            row.textTitle.text = page.name
            row.textSubtitle.text =
                if (page.id == currentPageId()) {
                    context.getString(R.string.page_open, page.summary)
                } else {
                    page.summary
                }
            row.root.setOnClickListener {
                callbacks.onOpen(page)
                sheet.dismiss()
            }
            row.buttonEdit.setOnClickListener {
                // pages() is evaluated when Edit is tapped, so the dialog sees the pages as they
                // are at that moment, not as they were when the row was built.
                ManagerSheets.showPageDialog(
                    context,
                    page,
                    pages(),
                    SaveScreenPageThenRefresh(callbacks, refresh, context),
                )
            }
            row.buttonDelete.setOnClickListener {
                ManagerSheets.confirmDelete(
                    context,
                    callbacks,
                    page,
                    RefreshAfterScreenPageDelete(refresh),
                )
            }
            // In locked mode screen rows can still be opened, but they cannot be edited or
            // deleted.
            row.buttonEdit.isVisible = !locked
            row.buttonDelete.isVisible = !locked
        }

        if (rules.isNotEmpty()) {
            binding.rows.addView(ManagerSheets.sectionHeading(context, R.string.section_rules))
        }
        // The index is the position among rule pages only. It drives both the shown run order and
        // which move actions are offered.
        rules.forEachIndexed { index, page ->
            val row = ItemRulePageRowBinding.inflate(
                LayoutInflater.from(context),
                binding.rows,
                true,
            )
            // The order is shown 1-based, so the first rule page, at index 0, shows "1".
            row.textOrder.text = (index + 1).toString()
            row.icon.setImageResource(page.icon.drawableRes)
            row.textTitle.text = page.name
            row.textSubtitle.text =
                if (page.id == currentPageId()) {
                    context.getString(R.string.page_open, page.summary)
                } else {
                    page.summary
                }
            // Clear the listener before setting the state so the
            // programmatic change doesn't fire the old listener.
            row.switchEnabled.setOnCheckedChangeListener(null)
            row.switchEnabled.isChecked = page.rule.enabled
            // A toggle shows the message returned by onToggleRule and then rebuilds the whole
            // list, so the row is redrawn from the updated page.
            row.switchEnabled.setOnCheckedChangeListener { _, checked ->
                ManagerSheets.say(context, callbacks.onToggleRule(page, checked))
                refresh.element()
            }
            // When locked, the switch goes through refuseWhenLocked with a handler that reports
            // the design is locked.
            row.switchEnabled.refuseWhenLocked(
                locked,
                SayDesignLocked(context),
            )
            // One control opens the popup holding every edit.
            row.buttonMore.isVisible = !locked
            row.root.setOnClickListener {
                callbacks.onOpen(page)
                sheet.dismiss()
            }
            row.buttonMore.setOnClickListener {
                // Each entry pairs a label resource with its action. The list order becomes the
                // dialog's item order.
                val actions = mutableListOf<Pair<Int, () -> Unit>>()
                actions.add(
                    R.string.action_edit_rule_page to EditRulePage(
                        context,
                        page,
                        pages,
                        callbacks,
                        refresh,
                    ),
                )
                // The first rule page gets no "run earlier" option.
                if (index > 0) {
                    actions.add(
                        R.string.action_run_earlier to RunRulePageEarlier(
                            callbacks,
                            page,
                            refresh,
                            context,
                        ),
                    )
                }
                // The last rule page gets no "run later" option. With three rule pages only the
                // middle one, at index 1, offers both moves. A single rule page offers only edit
                // and delete.
                if (index < rules.lastIndex) {
                    actions.add(
                        R.string.action_run_later to RunRulePageLater(
                            callbacks,
                            page,
                            refresh,
                            context,
                        ),
                    )
                }
                actions.add(
                    R.string.action_delete to DeleteRulePage(
                        page,
                        refresh,
                        context,
                        callbacks,
                    ),
                )
                // Labels are mapped from the same list in the same order, so the index `which`
                // picks the matching action.
                MaterialAlertDialogBuilder(context)
                    .setTitle(page.name)
                    .setItems(actions.map { context.getString(it.first) }.toTypedArray()) { _, which ->
                        actions[which].second()
                    }
                    .show()
            }
        }
        // Note how many rule pages were kept.
        val kept = sheetPages.keptRulePages
        // The note row is added only when at least one rule page was kept, after every other row.
        if (kept > 0) {
            binding.rows.addView(
                ManagerSheets.noteRow(
                    context,
                    context.resources.getQuantityString(
                        R.plurals.rule_pages_kept,
                        kept,
                        kept,
                    ),
                ),
            )
        }
    }
}
