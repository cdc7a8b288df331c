package com.cynonex.modbusclient

private const val EMULATOR_UNKNOWN_SLAVE = 11
