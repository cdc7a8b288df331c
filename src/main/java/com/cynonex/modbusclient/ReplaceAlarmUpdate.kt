/*
 * Copies a project, swapping each alarm whose id matches the given alarm; with no match, no alarm
 * changes.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

internal class ReplaceAlarmUpdate(private val alarm: Alarm) : (Project) -> Project {
    override fun invoke(project: Project): Project =
        project.copy(alarms = project.alarms.map { if (it.id == alarm.id) alarm else it })
}
