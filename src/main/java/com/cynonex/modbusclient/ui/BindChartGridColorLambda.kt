/*
 * Colour-picker callback that stores the picked grid colour through the setter, then repaints the
 * grid preview.
 */
package com.cynonex.modbusclient.ui

import android.content.Context
import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding

/** Stores the picked grid colour and repaints the grid preview. */
internal class BindChartGridColorLambda(
    private val setGridColor: (Int) -> Unit,
    private val binding: SheetWidgetSettingsBinding,
    private val gridColor: () -> Int,
    private val context: Context,
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        // Must run first, since the repaint reads the colour back through gridColor.
        setGridColor(color)
        WidgetSettingsSheet.paintGrid(binding, gridColor, context)
    }
}
