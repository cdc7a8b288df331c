package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Page

/** Appends a pasted widget to a page. */
class PasteWidgetTransform(
    private val widget: WidgetConfig,
) : (Page) -> Page {
    /**
     * The widget is appended unchanged, after all existing widgets on the page.
     */
    override fun invoke(p: Page): Page = p.copy(widgets = p.widgets + widget)
}
