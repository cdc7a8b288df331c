/*
 * Builds a bottom-sheet menu of actions for a multi-selection and reports the chosen action
 * through a Callbacks object. show inflates the section layout and creates the dialog first. It
 * then fills the title from the item count and the subtitle from the selection bounds. After that
 * it appends headings and rows to the groups container in a fixed order. Each row runs exactly one
 * callback and then dismisses the dialog, so nothing outlives a single pick.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.SelectionTools
import com.cynonex.modbusclient.SelectionTools.Align
import com.cynonex.modbusclient.SelectionTools.Layer
import com.cynonex.modbusclient.databinding.ItemSheetRowBinding
import com.cynonex.modbusclient.databinding.SheetSectionsBinding

/** Bottom sheet with the tools for a multi-selection. */
object SelectionToolsSheet {

    /**
     * The hex literals exceed Int.MAX_VALUE, so Kotlin types them as Long; toInt() keeps the same
     * 32-bit ARGB pattern as a negative Int.
     */
    private const val DESTRUCTIVE = 0xFFC62828.toInt()
    private const val HEADING = 0xFF1B7F3B.toInt()

    /**
     * Shows the selection tool groups: size & position, alignment, layer order and
     * clipboard, followed by delete. [canPaste] controls whether the paste row is offered.
     * Each row invokes its callback and then dismisses the sheet.
     */
    @Suppress("LongParameterList")
    fun show(
        context: Context,
        count: Int,
        box: SelectionTools.Bounds,
        canPaste: Boolean,
        callbacks: Callbacks
    ) {
        val layoutInflater = LayoutInflater.from(context)
        val sheet = SheetSectionsBinding.inflate(layoutInflater)
        // The dialog is created before any rows exist so that each row's click listener can
        // capture it and dismiss it.
        val dialog: BottomSheetDialog = ManagerSheets.expandedSheet(context, sheet.root)
        // count is passed twice: the first picks the plural form and the second fills the format
        // argument.
        sheet.textTitle.text =
            context.resources.getQuantityString(R.plurals.title_selection, count, count)
        // The argument order width, height, left, top must match the placeholders in
        // hint_selection_box.
        sheet.textSubtitle.text = context.getString(
            R.string.hint_selection_box,
            box.width, box.height, box.left, box.top
        )
        sheet.buttonClose.setOnClickListener { dialog.dismiss() }

        // Inflating with attachToParent true appends each row to sheet.groups at once, so the
        // order of calls is the on-screen order.
        fun row(
            icon: Int,
            title: Int,
            subtitle: String? = null,
            tint: Int? = null,
            action: () -> Unit
        ) {
            val row = ItemSheetRowBinding.inflate(layoutInflater, sheet.groups, true)
            row.icon.setImageResource(icon)
            // Without a tint, the drawable keeps its own colours; only the delete row passes one.
            tint?.let { row.icon.setColorFilter(it) }
            row.textTitle.setText(title)
            if (subtitle == null) {
                // GONE rather than INVISIBLE, so rows without a hint take up no space.
                row.textSubtitle.visibility = View.GONE
            } else {
                row.textSubtitle.text = subtitle
            }
            // The shared row layout carries edit and delete buttons that these action rows do not
            // use.
            row.buttonEdit.visibility = View.GONE
            row.buttonDelete.visibility = View.GONE
            // The action runs before dismiss, so the callback executes while the sheet is still
            // showing.
            row.root.setOnClickListener {
                action()
                dialog.dismiss()
            }
        }

        fun heading(titleRes: Int) {
            sheet.groups.addView(
                headingView(
                    context,
                    context.getString(titleRes)
                )
            )
        }

        heading(R.string.action_size_position)
        row(R.drawable.ic_edit, R.string.action_size_position) { callbacks.onPlace() }
        row(
            R.drawable.ic_scale, R.string.action_scale_selection,
            subtitle = context.getString(R.string.hint_scale_selection)
        ) { callbacks.onScale() }

        heading(R.string.action_align)
        // The ten alignment modes become ten rows; each Triple is destructured into icon, title
        // and the Align value passed to onAlign.
        listOf(
            Triple(R.drawable.ic_align_left, R.string.align_left, Align.LEFT),
            Triple(R.drawable.ic_align_center_h, R.string.align_center_h, Align.CENTER_H),
            Triple(R.drawable.ic_align_right, R.string.align_right, Align.RIGHT),
            Triple(R.drawable.ic_align_top, R.string.align_top, Align.TOP),
            Triple(R.drawable.ic_align_middle, R.string.align_middle, Align.MIDDLE),
            Triple(R.drawable.ic_align_bottom, R.string.align_bottom, Align.BOTTOM),
            Triple(R.drawable.ic_align_spread_h, R.string.align_spread_h, Align.SPREAD_H),
            Triple(R.drawable.ic_align_spread_v, R.string.align_spread_v, Align.SPREAD_V),
            Triple(R.drawable.ic_align_same_width, R.string.align_same_width, Align.SAME_WIDTH),
            Triple(R.drawable.ic_align_same_height, R.string.align_same_height, Align.SAME_HEIGHT)
        ).forEach { (icon, title, mode) -> row(icon, title) { callbacks.onAlign(mode) } }

        heading(R.string.action_layer)
        listOf(
            Triple(R.drawable.ic_layer_front, R.string.layer_front, Layer.FRONT),
            Triple(R.drawable.ic_layer_forward, R.string.layer_forward, Layer.FORWARD),
            Triple(R.drawable.ic_layer_backward, R.string.layer_backward, Layer.BACKWARD),
            Triple(R.drawable.ic_layer_back, R.string.layer_back, Layer.BACK)
        ).forEach { (icon, title, mode) -> row(icon, title) { callbacks.onLayer(mode) } }

        heading(R.string.section_clipboard)
        row(R.drawable.ic_copy, R.string.action_copy) { callbacks.onCopy() }
        row(R.drawable.ic_cut, R.string.action_cut) { callbacks.onCut() }
        // When pasting is not possible, the row is left out entirely rather than shown disabled.
        if (canPaste) {
            row(
                R.drawable.ic_paste, R.string.action_paste,
                subtitle = context.getString(R.string.hint_paste_group)
            ) { callbacks.onPaste() }
        }
        // Delete follows the clipboard rows directly, with no heading of its own, and is the only
        // row tinted with DESTRUCTIVE.
        row(
            R.drawable.ic_project_remove,
            R.string.action_delete,
            tint = DESTRUCTIVE
        ) { callbacks.onDelete() }

        // Shown only after every row is added, so the sheet opens fully populated.
        dialog.show()
    }

    /** A small, non-clickable section heading inside the tools sheet. */
    private fun headingView(context: Context, text: String): TextView = TextView(context).apply {
        // This converts 6dp to pixels, truncating toward zero. At density 2.0, pad is 12, giving
        // padding of 12 left and right, 24 on top and 6 at the bottom. At density 1.5, pad is 9
        // and the bottom is 4.
        val pad = (6 * context.resources.displayMetrics.density).toInt()
        this.text = text
        setPadding(pad, pad * 2, pad, pad / 2)
        setTextColor(HEADING)
        // The float setter interprets the value as sp, so headings follow the user's font scale.
        textSize = 13f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /** Per-tool callbacks for [show]. */
    class Callbacks(
        val onPlace: () -> Unit,
        val onScale: () -> Unit,
        val onAlign: (Align) -> Unit,
        val onLayer: (Layer) -> Unit,
        val onCut: () -> Unit,
        val onCopy: () -> Unit,
        val onPaste: () -> Unit,
        val onDelete: () -> Unit
    )
}
