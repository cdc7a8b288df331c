/*
 * Returns a project copy holding the given settings in place of the old ones.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

internal class ReplaceSettingsUpdate(private val settings: GlobalSettings) : (Project) -> Project {
    override fun invoke(project: Project): Project = project.copy(settings = settings)
}
