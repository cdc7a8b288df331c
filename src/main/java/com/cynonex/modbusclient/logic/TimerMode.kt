/*
 * Modes a timer keeps between cycles; TimerExecution reads them according to timer type.
 */
package com.cynonex.modbusclient.logic

internal enum class TimerMode { IDLE, RUN, DONE, ON, RUN_ON, RUN_OFF, DONE_ON, DONE_OFF }
