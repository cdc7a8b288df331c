/*
 * Enumerates the icons a page can show, each pairing a key, a display label and a drawable
 * resource; the companion maps a key or a label back to an entry and falls back to HOME when none
 * matches, a null key included.
 */
package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.R

/**
 * The fixed set of icons a page can have in the page list.
 */
enum class PageIcon(
    val key: String,
    val label: String,
    @androidx.annotation.DrawableRes val drawableRes: Int,
) {
    HOME("home", "Home", R.drawable.ic_page_home),
    GAUGE("gauge", "Gauge", R.drawable.ic_page_gauge),
    PUMP("pump", "Pump", R.drawable.ic_page_pump),
    VALVE("valve", "Valve", R.drawable.ic_page_valve),
    MOTOR("motor", "Motor", R.drawable.ic_page_motor),
    TANK("tank", "Tank", R.drawable.ic_page_tank),
    ALARM("alarm", "Alarm", R.drawable.ic_page_alarm),
    CHART("chart", "Chart", R.drawable.ic_page_chart),
    SETTINGS("settings", "Settings", R.drawable.ic_page_settings),
    LIST("list", "List", R.drawable.ic_page_list),
    RULE("rule", "Logic", R.drawable.ic_page_rule);

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown or differently cased key yields HOME
         * rather than an error.
         */
        fun fromKeyOrDefault(key: String?) = entries.firstOrNull { it.key == key } ?: HOME

        /** Looks an icon up by its label. */
        fun fromLabel(label: String) = entries.firstOrNull { it.label == label } ?: HOME
    }
}
