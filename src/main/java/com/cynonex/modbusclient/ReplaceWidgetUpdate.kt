/*
 * Copies a page, swapping each widget whose id matches the given config; an unknown id adds
 * nothing.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Page

internal class ReplaceWidgetUpdate(private val config: WidgetConfig) : (Page) -> Page {
    override fun invoke(page: Page): Page =
        page.copy(widgets = page.widgets.map { if (it.id == config.id) config else it })
}
