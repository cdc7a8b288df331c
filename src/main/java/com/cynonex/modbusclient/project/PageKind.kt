/*
 * Names the two page kinds with a key and a label; lookups by either fall back to MONITORING on no
 * match or a null key.
 */
package com.cynonex.modbusclient.project

/**
 * What kind of page this is.
 */
enum class PageKind(val key: String, val label: String) {
    MONITORING("monitoring", "Monitoring page"),
    RULE("rule", "Rule page");

    companion object {
        fun fromKeyOrDefault(key: String?) = entries.firstOrNull { it.key == key } ?: MONITORING

        fun fromLabel(label: String) = entries.firstOrNull { it.label == label } ?: MONITORING
    }
}
