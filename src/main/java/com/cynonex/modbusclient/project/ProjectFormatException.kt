package com.cynonex.modbusclient.project

/**
 * The file is not a project this app can read. The message is safe to show
 * to the user as is.
 */
class ProjectFormatException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * A shared user-facing message, passed as the exception message as is.
         */
        const val DAMAGED = "This project file is damaged or was changed outside the app"
    }
}
