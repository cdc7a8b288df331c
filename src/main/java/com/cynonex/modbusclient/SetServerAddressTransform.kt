package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

/** Replaces one server's address and port, via DesignGate.withServerAddress. */
class SetServerAddressTransform(
    private val serverId: String,
    private val host: String,
    private val port: Int,
) : (Project) -> Project {
    /**
     * This class does not validate host or port before delegating.
     */
    override fun invoke(p: Project): Project =
        DesignGate.withServerAddress(p, serverId, host, port)
}
