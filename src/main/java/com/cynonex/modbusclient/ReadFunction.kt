package com.cynonex.modbusclient

/**
 * The Modbus **read** functions the app can poll with.
 *
 * - [HOLDING] — `0x03 Read Holding Registers`.
 * - [INPUT]   — `0x04 Read Input Registers`.
 */
enum class ReadFunction(val code: Int, val label: String) {
    /**
     * The label is what gets stored, so editing its text makes saved values fall back to HOLDING.
     */
    HOLDING(3, "0x03 — Read holding registers"),
    INPUT(4, "0x04 — Read input registers");

    companion object {
        /** Resolves a stored display [label] back to a function, defaulting to
         *  [HOLDING] for anything unrecognised. */
        fun fromLabel(label: String): ReadFunction =
            entries.find { it.label == label } ?: HOLDING

        /** Resolves a stored enum [name] back to a function, defaulting to [HOLDING]
         *  for a missing or unknown value. */
        fun fromNameOrDefault(name: String?): ReadFunction =
            entries.find { it.name == name } ?: HOLDING
    }
}
