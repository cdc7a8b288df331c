/*
 * Returns a page copy with the given widget appended to its widgets.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Page

internal class AddWidgetUpdate(private val widget: WidgetConfig) : (Page) -> Page {
    override fun invoke(it: Page) = it.copy(widgets = it.widgets + widget)
}
