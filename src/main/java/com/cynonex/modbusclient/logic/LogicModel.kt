package com.cynonex.modbusclient.logic

/** Max inputs a single gate accepts. */
const val MAX_INPUTS = 8
