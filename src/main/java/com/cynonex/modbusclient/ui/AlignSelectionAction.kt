/*
 * Aligns the selection through the view model and passes its result to the fragment's edited.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.SelectionTools

internal class AlignSelectionAction(private val fragment: DesignerFragment) : (SelectionTools.Align) -> Unit {
    override fun invoke(it: SelectionTools.Align) {
        fragment.edited(fragment.viewModel.alignSelection(it))
    }
}
