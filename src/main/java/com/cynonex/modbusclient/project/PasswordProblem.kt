package com.cynonex.modbusclient.project

/**
 * Why a password cannot be used.
 */
enum class PasswordProblem {
    /**
     * The lower length bound is not met.
     */
    TOO_SHORT,
    /**
     * The upper length bound is exceeded.
     */
    TOO_LONG,
}
