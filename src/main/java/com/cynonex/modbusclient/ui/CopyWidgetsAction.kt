/*
 * Copies the selected widgets and toasts how many were copied.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R

internal class CopyWidgetsAction(
    private val fragment: DesignerFragment,
    private val selected: Set<String>
) : () -> Unit {
    override fun invoke() {
        val count: Int = fragment.viewModel.copyWidgets(selected)
        val quantityString: String =
            fragment.getResources().getQuantityString(R.plurals.copied_widgets, count, count)
        fragment.toast(quantityString)
    }
}
