@file:JvmName("BitImageKt")

package com.cynonex.modbusclient

/**
 * inGroup matches on these strings, so two groups must never share the same text.
 */
const val GROUP_LAMPS = "Indicators"

const val GROUP_GLOSSY = "Glossy buttons"

const val GROUP_SWITCHES = "Switches"

const val GROUP_VALVES = "Valves"

const val GROUP_ROTATING = "Rotating"

const val GROUP_PROCESS = "Process"

const val GROUP_SAFETY = "Alarm and power"
