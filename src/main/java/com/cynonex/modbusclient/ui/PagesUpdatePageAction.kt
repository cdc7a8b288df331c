package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.project.Page

/** Pages dialog: updates a page; returns a message when the design is locked. */
internal class PagesUpdatePageAction(private val fragment: DesignerFragment) : (Page) -> String? {
    override fun invoke(it: Page): String? = when {
        // Any false from updatePage is reported as design locked, whatever the cause.
        fragment.viewModel.updatePage(it) -> null
        else -> fragment.getString(R.string.design_locked)
    }
}
