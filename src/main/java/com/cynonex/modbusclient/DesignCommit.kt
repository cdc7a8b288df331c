/*
 * Outcome of committing a design: applied with its project, unchanged, or refused.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

sealed interface DesignCommit {

    data class Applied(val project: Project) : DesignCommit

    data object Unchanged : DesignCommit

    data object Refused : DesignCommit
}
