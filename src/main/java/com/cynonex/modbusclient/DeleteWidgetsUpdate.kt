/*
 * Removes from a page every widget whose id is in the given set; ids not on the page are ignored.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Page

// Widget operations ----------------------------------------------------------------------------

internal class DeleteWidgetsUpdate(private val widgetIds: Set<String>) : (Page) -> Page {
    override fun invoke(page: Page) =
        page.copy(widgets = page.widgets.filterNot { widget -> widget.id in widgetIds })
}
