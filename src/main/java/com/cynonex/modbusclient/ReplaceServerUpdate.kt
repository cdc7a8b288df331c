/*
 * Copies a project, replacing each server whose id matches the given server's; order is kept, and
 * an unknown id adds nothing.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.Project

internal class ReplaceServerUpdate(private val server: NetworkServer) : (Project) -> Project {
    override fun invoke(project: Project): Project =
        project.copy(servers = project.servers.map { if (it.id == server.id) server else it })
}
