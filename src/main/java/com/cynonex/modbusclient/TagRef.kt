package com.cynonex.modbusclient

/**
 * Where a tag lives: not just the widget, but the page that holds it.
 */
data class TagRef(
    val widget: WidgetConfig,
    val pageId: String,
    val pageName: String,
)
