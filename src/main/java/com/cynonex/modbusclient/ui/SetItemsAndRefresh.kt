/*
 * Replaces the shared list-item box with an edited list, then calls refreshItems with the binding,
 * that box and the context.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.ListItem
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.ui.WidgetSettingsSheet.refreshItems
import kotlin.jvm.internal.Ref

internal class SetItemsAndRefresh(
    private val items: Ref.ObjectRef<List<ListItem>>,
    private val binding: SheetWidgetSettingsBinding,
    private val context: Context
) : (List<ListItem>) -> Unit {

    override fun invoke(edited: List<ListItem>) {
        // The whole list is swapped rather than merged, and refreshItems is then handed the box.
        items.element = edited
        refreshItems(
            binding,
            items,
            context
        )
    }
}
