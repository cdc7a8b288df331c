/*
 * Maps stored run keys to modes, and an unknown or null key falls back to ALWAYS.
 */
package com.cynonex.modbusclient.logic

/** When a rule runs. */
enum class RunWhen(val key: String) {
    ALWAYS("always"),

    WHILE("while");

    companion object {
        fun fromKeyOrDefault(key: String?): RunWhen =
            entries.firstOrNull { it.key == key } ?: ALWAYS
    }
}
