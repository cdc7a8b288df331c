package com.cynonex.modbusclient.ui

/** Pages dialog: id of the currently open page, re-read on every call. */
internal class PagesCurrentPageIdAction(private val fragment: DesignerFragment) : () -> String? {
    /**
     * A null page id is passed through unchanged.
     */
    override fun invoke(): String? = fragment.viewModel.currentPageId.value
}
