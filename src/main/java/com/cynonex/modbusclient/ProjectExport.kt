package com.cynonex.modbusclient

/** The outcome of exporting: the JSON written, or why nothing was written. */
sealed interface ProjectExport {
    /**
     * A plain class, so two Written results compare by identity, not by their JSON.
     */
    class Written(val json: String) : ProjectExport
    data class Refused(val reason: String) : ProjectExport
}
