/*
 * Copies a project with each page whose id equals the given page's id replaced in place; pages
 * keep their order.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.Project

internal class ReplacePageUpdate(private val page: Page) : (Project) -> Project {
    override fun invoke(project: Project): Project =
        project.copy(pages = project.pages.map { if (it.id == page.id) page else it })
}
