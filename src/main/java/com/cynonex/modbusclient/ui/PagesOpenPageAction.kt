package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.Page

/** Pages dialog: opens the chosen page. */
internal class PagesOpenPageAction(private val fragment: DesignerFragment) : (Page) -> Unit {
    override fun invoke(it: Page) {
        // Only the id is passed, so other fields of the argument are ignored.
        fragment.viewModel.openPage(it.id)
    }
}
