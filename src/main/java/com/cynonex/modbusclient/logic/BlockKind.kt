package com.cynonex.modbusclient.logic

/**
 * What a logic block does with its inputs: a [LOGIC] gate, a [MATH]
 * formula, or a stateful timer / counter / latch / hysteresis
 * ([isStateful]). Backed by a stable stored key.
 */
enum class BlockKind(val key: String, val label: String) {
    LOGIC("logic", "Logic gate"),
    MATH("math", "Math formula"),
    TIMER("timer", "Timer"),
    COUNTER("counter", "Counter"),
    LATCH("latch", "Set/Reset latch"),
    HYSTERESIS("hysteresis", "Hysteresis"),
    ;

    /** Blocks with internal state. */
    val isStateful: Boolean
        get() = this == TIMER || this == COUNTER || this == LATCH || this == HYSTERESIS

    /** Kinds that yield a true/false result. */
    val hasResult: Boolean
        get() = this != MATH

    /** Input roles of the block's inputs; empty for [LOGIC] and [MATH]. */
    val roles: List<InputRole>
        get() = when (this) {
            TIMER -> listOf(InputRole.IN, InputRole.RESET)
            COUNTER -> listOf(InputRole.UP, InputRole.DOWN, InputRole.RESET)
            LATCH -> listOf(InputRole.SET, InputRole.RESET)
            HYSTERESIS -> listOf(InputRole.VALUE)
            // The when has no else branch, so adding a kind will not compile until its roles are
            // listed here.
            LOGIC, MATH -> emptyList()
        }

    companion object {
        /**
         * A null or unrecognised key loads as LOGIC instead of throwing, so stored keys must stay
         * unchanged.
         */
        fun fromKeyOrDefault(key: String?): BlockKind = entries.firstOrNull { it.key == key } ?: LOGIC
    }
}
