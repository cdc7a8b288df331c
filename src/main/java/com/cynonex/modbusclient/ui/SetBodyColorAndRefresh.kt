/*
 * Stores a new body color in its shared box, then calls refreshZoneColors with the binding and all
 * five color boxes: the three zone colors, body and needle.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.databinding.SheetWidgetSettingsBinding
import com.cynonex.modbusclient.ui.WidgetSettingsSheet.refreshZoneColors
import kotlin.jvm.internal.Ref

internal class SetBodyColorAndRefresh(
    private val bodyColor: Ref.IntRef,
    private val binding: SheetWidgetSettingsBinding,
    private val zoneLowColor: Ref.IntRef,
    private val zoneNormalColor: Ref.IntRef,
    private val zoneHighColor: Ref.IntRef,
    private val needleColor: Ref.IntRef
) : (Int) -> Unit {


    override fun invoke(element: Int) {
        // Written before the refresh, because refreshZoneColors is handed the boxes, not this
        // value.
        bodyColor.element = element
        refreshZoneColors(
            binding,
            zoneLowColor,
            zoneNormalColor,
            zoneHighColor,
            bodyColor,
            needleColor
        )
    }
}
