package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.Page

/** Pages dialog: returns the ViewModel's current list of pages. */
internal class PagesGetPagesAction(private val fragment: DesignerFragment) : () -> List<Page> {
    /**
     * Read on each call, so the dialog sees the current pages.
     */
    override fun invoke(): List<Page> = fragment.viewModel.pages
}
