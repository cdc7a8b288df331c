package com.cynonex.modbusclient.logic

/**
 * A logic action's target kind. Backed by a stable stored key.
 */
enum class ActionKind(val key: String) {
    WRITE("write"),
    STEP("step"),
    SMS("sms"),
    PAGE("page"),

    /** Show a message. */
    SHOW_MESSAGE("show"),

    /** Close a message. */
    CLOSE_MESSAGE("close"),
    ;

    /** Event-class targets: every kind but [WRITE]. */
    val isEvent: Boolean
        get() = this != WRITE

    /** Phone-only targets. */
    val phoneOnly: Boolean
        get() = this == SMS || this == PAGE || this == SHOW_MESSAGE || this == CLOSE_MESSAGE

    /** Targets that write a tag. */
    val writesTag: Boolean
        get() = this == WRITE || this == STEP

    companion object {
        /**
         * A null or unrecognised key yields WRITE instead of failing, so renaming a stored key
         * silently turns saved actions into tag writes.
         */
        fun fromKeyOrDefault(key: String?): ActionKind = entries.firstOrNull { it.key == key } ?: WRITE
    }
}
