package com.cynonex.modbusclient

/**
 * How one widget's reads feed the grouped reader. [FOLLOW_GLOBAL] is the
 * default; [INDIVIDUAL] is the per-widget exception for a value that must not
 * ride in a shared block.
 *
 * Identified by the key, not the ordinal.
 */
enum class ReadGrouping(val key: String, val label: String) {
    /**
     * Keys and labels are stored; renaming either silently resolves old values to FOLLOW_GLOBAL.
     */
    FOLLOW_GLOBAL("global", "Follow global setting"),
    GROUPED("grouped", "Group into block reads"),

    /** One request per widget. The per-widget opt-out. */
    INDIVIDUAL("individual", "One request per widget"),
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /** Resolves a stored [key], defaulting to [FOLLOW_GLOBAL] for a missing
         *  or unknown one. */
        fun fromKeyOrDefault(key: String?): ReadGrouping = entries.find { it.key == key } ?: FOLLOW_GLOBAL

        /** Resolves a display label, defaulting to follow-global. */
        fun fromLabel(label: String): ReadGrouping = entries.find { it.label == label } ?: FOLLOW_GLOBAL
    }
}
