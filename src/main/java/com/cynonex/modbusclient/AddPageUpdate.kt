/*
 * Returns a project copy with the given page appended at the end of its pages.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.Project

internal class AddPageUpdate(private val page: Page) : (Project) -> Project {
    override fun invoke(project: Project): Project {
        val toAdd = if (page.isRule) {
            // A rule page is ordered after the existing rule pages: with two rule pages, the new
            // one gets execution order 3.
            page.copy(rule = page.rule.copy(executionOrder = project.rulePageCount + 1))
        } else {
            page
        }

        return project.copy(pages = project.pages + toAdd)
    }
}
