/*
 * Removes every alarm with the given id; an unmatched id leaves the alarms unchanged.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

internal class DeleteAlarmUpdate(private val alarmId: String) : (Project) -> Project {
    override fun invoke(it: Project) = it.copy(alarms = it.alarms.filterNot { it.id == alarmId })
}
