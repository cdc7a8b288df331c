package com.cynonex.modbusclient.project

/**
 * A project could not be created or renamed under the given name. The
 * message is safe to show to the user as is.
 */
class ProjectNameException(message: String) : Exception(message)
