/*
 * Changes the selection's layering via the view model and passes its result to the fragment's
 * edited.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.SelectionTools

internal class LayerSelectionAction(private val fragment: DesignerFragment) : (SelectionTools.Layer) -> Unit {
    override fun invoke(it: SelectionTools.Layer) {
        fragment.edited(fragment.viewModel.layerSelection(it))
    }
}
