/*
 * Produces a project copy with the given alarm appended to its alarms.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

internal class AddAlarmUpdate(private val alarm: Alarm) : (Project) -> Project {
    override fun invoke(it: Project) = it.copy(alarms = it.alarms + alarm)
}
