/*
 * Removes every server with the given id; unlike adding, the server list is not normalised
 * afterward.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

internal class DeleteServerUpdate(private val serverId: String) : (Project) -> Project {
    override fun invoke(it: Project) = it.copy(servers = it.servers.filterNot { it.id == serverId })
}
