/*
 * Appends a network server to a project, then passes the whole server list through
 * Project.normalised before storing it.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.Project

internal class AddServerUpdate(private val server: NetworkServer) :
    (Project) -> Project {
    override fun invoke(project: Project): Project =
        project.copy(servers = Project.normalised(project.servers + server))
}
