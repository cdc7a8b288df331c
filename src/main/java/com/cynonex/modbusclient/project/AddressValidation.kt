/*
 * Either a checked host and port, or the failing field with a message.
 */
package com.cynonex.modbusclient.project

sealed interface AddressValidation {
    data class Valid(val host: String, val port: Int) : AddressValidation
    data class Invalid(val field: ServerValidation.Field, val message: String) : AddressValidation
}
