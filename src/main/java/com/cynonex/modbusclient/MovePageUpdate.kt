/*
 * Moves a page between positions in a project's page list, returning the project unchanged if
 * either index is out of range.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

private class MovePageUpdate(
    private val from: Int,
    private val to: Int,
) : (Project) -> Project {
    override fun invoke(project: Project): Project {
        val pages = project.pages.toMutableList()

        return if (from !in pages.indices || to !in pages.indices) {
            project
        } else {
            // The target index applies after removal, so moving from 2 to 0 on A, B, C gives C, A,
            // B.
            pages.add(to, pages.removeAt(from))
            project.copy(pages = pages)
        }
    }
}
