package com.cynonex.modbusclient.project

/**
 * The outcome of validating a network server: the server, or the field that
 * failed and why.
 */
sealed interface ServerValidation {
    data class Valid(val server: NetworkServer) : ServerValidation
    /**
     * field names the input to flag, and message says why it failed.
     */
    data class Invalid(val field: Field, val message: String) : ServerValidation

    enum class Field { NAME, HOST, PORT, POLL_INTERVAL }
}
