package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.Palette
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.logic.RuleContent

/**
 * One screen of the project.
 */
data class Page(
    val id: String,
    val name: String,
    val icon: PageIcon = PageIcon.HOME,
    /** Page background as a packed ARGB colour. */
    val backgroundColor: Int = 0xFFF7F5FA.toInt(),
    val widgets: List<WidgetConfig> = emptyList(),
    /** What kind of page this is. */
    val kind: PageKind = PageKind.MONITORING,
    /** The rule logic. Empty by default. */
    val rule: com.cynonex.modbusclient.logic.RuleContent =
        com.cynonex.modbusclient.logic.RuleContent(),
) {
    /** Whether the page background colour is dark. */
    val isDark: Boolean get() = Palette.isDark(backgroundColor)

    val isRule: Boolean get() = kind == PageKind.RULE

    /** Secondary line shown under the name in the page list. */
    val summary: String get() {
        // Rule pages are summarised by block count and ignore widgets, for example "3 blocks ·
        // off" when the rule is disabled.
        if (isRule) {
            val blocks = rule.blocks.size
            val base = when (blocks) {
                0 -> "no blocks"
                1 -> "1 block"
                else -> "$blocks blocks"
            }
            return if (rule.enabled) base else "$base \u00b7 off"
        }
        // Monitoring pages count widgets, giving "empty", "1 widget" or "5 widgets".
        if (widgets.isEmpty()) return "empty"
        return if (widgets.size == 1) "1 widget" else "${widgets.size} widgets"
    }

    companion object {
        const val DEFAULT_ID = "page1"
        const val DEFAULT_NAME = "Main"
        /**
         * PageValidator checks this limit against the trimmed name.
         */
        const val MAX_NAME_LENGTH = 32

        /** The default page, with the default id and name. */
        fun default() = Page(id = DEFAULT_ID, name = DEFAULT_NAME)
    }
}
