package com.cynonex.modbusclient.ui

/** A reason for refusing to write the engineer's chosen secret. */
enum class LockFormProblem { TOO_SHORT, TOO_LONG, MISMATCH }
