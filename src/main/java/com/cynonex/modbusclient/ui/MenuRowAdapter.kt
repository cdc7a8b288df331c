/*
 * Adapts a list of labeled actions to a menu list, where null entries become separators that can't
 * be selected.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.cynonex.modbusclient.R

/** Menu rows; `null` rows render as separators and can't be selected. */
class MenuRowAdapter(
    private val context: Context,
    private val rows: List<Pair<String, () -> Unit>?>
) : BaseAdapter() {
    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = position.toLong()
    /**
     * Two view types let the list recycle separators and entries separately, so getView can reuse
     * convertView without checking its layout.
     */
    override fun getViewTypeCount() = 2
    override fun getItemViewType(position: Int) =
        if (rows[position] == null) SEPARATOR else ENTRY
    override fun isEnabled(position: Int) = rows[position] != null
    override fun areAllItemsEnabled() = false
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        val view = convertView ?: run {
            val layoutRes = if (row == null) R.layout.item_menu_separator else R.layout.item_menu_row
            View.inflate(context, layoutRes, null)
        }
        // Separators keep their layout unchanged; entries get their label only if the inflated
        // root is a TextView, and the action in second isn't used here.
        if (row != null) {
            (view as? TextView)?.text = row.first
        }
        return view
    }
    private companion object {
        const val ENTRY = 0
        const val SEPARATOR = 1
    }
}
