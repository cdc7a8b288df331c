/*
 * Reveals a tagged widget on its page, then toasts a message built from the widget's tag and page
 * name.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.TagRef

internal class RevealWidgetAction(private val fragment: DesignerFragment) : (TagRef) -> Unit {
    override fun invoke(ref: TagRef) {
        fragment.viewModel.revealWidget(ref.pageId, ref.widget.id)
        fragment.toast(fragment.getString(R.string.revealed_widget, ref.widget.tag, ref.pageName))
    }
}
