/*
 * Pairs each register-write mode with its Modbus function code, menu label and per-request
 * register cap.
 */
package com.cynonex.modbusclient

enum class WriteFunction(val code: Int, val label: String, val maxRegisters: Int) {
    SINGLE(6, "0x06 — Write single register", 1), MULTIPLE(16, "0x10 — Write multiple registers", 123);

    companion object {
        fun fromLabel(label: String): WriteFunction = entries.firstOrNull { it.label == label } ?: SINGLE

        /**
         * Null or unmatched input, here and in fromLabel, yields SINGLE instead of failing.
         */
        fun fromNameOrDefault(name: String?): WriteFunction = entries.firstOrNull { it.name == name } ?: SINGLE
    }
}
