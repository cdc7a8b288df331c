package com.cynonex.modbusclient

/** How a single bit behaves when pressed. */
enum class BitBehaviour(val label: String) {
    MOMENTARY("Momentary — 1 while held"),
    TOGGLE("Toggle — flip on each press"),
    SET("Set — always writes 1"),
    RESET("Reset — always writes 0"),
    ;

    companion object {
        /** Lookup by display label; TOGGLE on a miss. */
        fun fromLabel(label: String): BitBehaviour = entries.firstOrNull { it.label == label } ?: TOGGLE
        /** Lookup by enum name; TOGGLE on a miss. */
        fun fromNameOrDefault(name: String?): BitBehaviour = entries.firstOrNull { it.name == name } ?: TOGGLE
    }
}
