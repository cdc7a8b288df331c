package com.cynonex.modbusclient

/**
 * When an action fires relative to a bit's set/clear edge:
 * on the set edge, the clear edge, or both. The [label] is the human-readable
 * text; [key] is the short identifier used for lookup;
 * [firesOn] is the runtime predicate.
 */
enum class ActionTrigger(val key: String, val label: String) {
    ON_SET("set", "When the bit becomes 1"),
    ON_CLEAR("clear", "When the bit becomes 0"),
    BOTH("both", "Whenever the bit changes");

    /** True if an action configured with this trigger should fire given the bit's new [on] state. */
    fun firesOn(on: Boolean) = when (this) {
        ON_SET -> on
        ON_CLEAR -> !on
        // Only the new state is passed in, so callers must call this only on an actual change, or
        // BOTH fires every time.
        BOTH -> true
    }

    /**
     * A null key matches no entry, so it resolves to ON_SET.
     */
    companion object {
        /** Resolves a [key]. Unknown keys default to [ON_SET]. */
        fun fromKeyOrDefault(key: String?): ActionTrigger =
            entries.firstOrNull { it.key == key } ?: ON_SET

        /** Resolves a label. Unknown labels default to [ON_SET]. */
        fun fromLabel(label: String): ActionTrigger =
            entries.firstOrNull { it.label == label } ?: ON_SET
    }
}
