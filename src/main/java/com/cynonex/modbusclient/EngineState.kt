package com.cynonex.modbusclient

/** Snapshot of the engine: the servers it talks to and the widgets they feed. */
data class EngineState(

    val running: Boolean = false,
    val offline: Boolean = false,
    val servers: Map<String, ServerState> = emptyMap(),
    val widgets: Map<String, WidgetState> = emptyMap(),

    /** Which server serves each widget, for routing a per-widget fault
     *  back to the server card that owns it. */
    val servedBy: Map<String, String> = emptyMap()
) {
    /** True only when every server is connected. Empty counts as
     *  disconnected, so the idle state is never reported as connected. */
    val allConnected: Boolean get() = servers.isNotEmpty() && servers.values.all { it.connected }

    /**
     * Unlike allConnected, an empty server map gives false here, so the idle state never reports
     * an error.
     */
    val anyError: Boolean get() = servers.values.any { it.isError }

    /**
     * Empty counts as not emulated, the same rule allConnected applies.
     */
    val allEmulated: Boolean get() = servers.isNotEmpty() && servers.values.all { it.emulated }

    /** Faulted widgets, mapped to their error. */
    val widgetFaults: Map<String, String>
        get() = widgets.mapNotNull { (id, s) -> s.error?.let { id to it } }.toMap()

    /**
     * Reads the widgets directly instead of building the widgetFaults map first.
     */
    val anyWidgetFault: Boolean get() = widgets.values.any { it.error != null }

    /** The faulted widgets that one server's card is responsible for. */
    fun faultsOn(serverId: String): Map<String, String> =
        widgetFaults.filterKeys { servedBy[it] == serverId }

    /** "Idle" without servers; otherwise the first failing server's message,
     *  or the first server's when none fails. */
    val statusMessage: String
        get() = when {
            // Must stay the first branch, because first() below throws on an empty map.
            servers.isEmpty() -> "Idle"
            else -> servers.values.firstOrNull { it.isError }?.statusMessage
                ?: servers.values.first().statusMessage
        }
}
