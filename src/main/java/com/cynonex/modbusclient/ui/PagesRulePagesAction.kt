package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.Page

/** Pages dialog: the current project's rule pages, or none when no project is loaded. */
internal class PagesRulePagesAction(private val fragment: DesignerFragment) : () -> List<Page> {
    /**
     * A missing project gives an empty list, never null.
     */
    override fun invoke(): List<Page> =
        fragment.viewModel.project.value?.rulePages.orEmpty()
}
