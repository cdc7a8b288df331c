package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.Page

/**
 * Pages dialog: warning text about rules affected by the page's widgets;
 * empty for rule pages.
 */
internal class PagesRulesWarningAction(private val fragment: DesignerFragment) : (Page) -> String {
    /**
     * Widget ids are deduplicated into a set before asking for the warning.
     */
    override fun invoke(page: Page): String = if (page.isRule) "" else
        fragment.rulesWarning(page.widgets.map { it.id }.toSet())
}
