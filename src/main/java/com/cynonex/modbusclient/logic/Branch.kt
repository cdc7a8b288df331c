package com.cynonex.modbusclient.logic

/** Which side of a condition block an action runs on. */
enum class Branch(val key: String) { THEN("then"), ELSE("else") }
