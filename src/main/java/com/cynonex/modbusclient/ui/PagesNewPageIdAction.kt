package com.cynonex.modbusclient.ui

/** Pages dialog: generates a fresh page id. */
internal class PagesNewPageIdAction(private val fragment: DesignerFragment) : () -> String {
    /**
     * A new id is requested on every call, never reused here.
     */
    override fun invoke(): String = fragment.viewModel.newPageId()
}
