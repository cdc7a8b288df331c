/*
 * Turns an existing tag into a widget of the chosen kind. It resets the widget's size to that
 * kind's defaults and derives its write function, items and shape mode from both the kind and the
 * old tag.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.WidgetValidator

internal class DrawTagAsKind(
    private val fragment: DesignerFragment,
    private val tag: WidgetConfig
) : (WidgetKind) -> Unit {
    override fun invoke(kind: WidgetKind) {
        if (fragment.edited(fragment.viewModel.updateWidget(tag.copy(
                kind = kind,
                widthDp = kind.defaultWidthDp,
                heightDp = kind.defaultHeightDp,
                writeFunction = WidgetValidator.writeFunctionFor(kind, tag),
                items = WidgetValidator.itemsFor(kind, tag),
                shapeMode = fragment.shapeModeFor(kind, tag)
            )))) {
            // Runs only when fragment.edited returns true for the update. The user then sees a
            // toast naming the tag and kind, and the settings open for that widget.
            fragment.toast(fragment.getString(
                R.string.tag_drawn, tag.tag, kind.label
            ))
            fragment.openSettings(tag.id)
        }
    }
}
