package com.cynonex.modbusclient.project

/**
 * Outcome of validating a page edit.
 */
sealed interface PageValidation {
    data class Valid(val page: Page) : PageValidation
    /**
     * Unlike the server result, a page error names no field, only a message.
     */
    data class Invalid(val message: String) : PageValidation
}
