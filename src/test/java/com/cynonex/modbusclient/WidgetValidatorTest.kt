/*
 * Builds a WidgetForm from an existing WidgetConfig as text, changes one field with copy, and
 * passes it to WidgetValidator.validate. The result is either a WidgetConfig to save or an Invalid
 * naming the Field at fault, and fieldOf reduces that to the Field, or null when the form passed.
 * Tag checks get the project's other widgets as TagRef entries, each with a page id and page name,
 * so uniqueness is judged across pages. The scale checks use a gauge's limits and normal band and
 * a trend's series list.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.ConfigValidation.Field
import com.cynonex.modbusclient.ConfigValidation.Invalid
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the widget settings sheet's Save rests on. */
class WidgetValidatorTest {

    /** The form the settings sheet fills from [w], as typed text where the sheet has text. */
    private fun formOf(w: WidgetConfig) = WidgetForm(
        tag = w.tag, name = w.name, enabled = w.enabled, serverId = w.serverId, unitId = "${w.unitId}",
        readFunction = w.readFunction, writeFunction = w.writeFunction, registerAddress = "${w.registerAddress}",
        dataType = w.dataType, bitIndex = "${w.bitIndex}", textLength = "${w.textLengthRegisters}",
        decimals = "${w.decimals}", digits = "${w.digits}", scaleFactor = "${w.scaleFactor}", offset = "${w.offset}",
        onText = w.onText, offText = w.offText, bitBehaviour = w.bitBehaviour, stateTextPosition = w.stateTextPosition,
        onImage = w.onImage, offImage = w.offImage, onColor = w.onColor, offColor = w.offColor, text = w.text,
        targetPageId = w.targetPageId, backgroundColor = w.backgroundColor, textColor = w.textColor,
        borderWidth = "${w.borderWidthDp}", borderColor = w.borderColor, font = w.font, fontSize = "${w.fontSizeSp}",
        fontStyle = w.fontStyle, textAlign = w.textAlign, xDp = "${w.xDp}", yDp = "${w.yDp}", widthDp = "${w.widthDp}",
        heightDp = "${w.heightDp}", shapeKind = w.shapeKind, shapeMode = w.shapeMode, shapeRotation = w.shapeRotation,
        scaleMin = "${w.scaleMin}", scaleMax = "${w.scaleMax}", normalLow = "${w.normalLow}", normalHigh = "${w.normalHigh}",
        scaleDivisions = "${w.scaleDivisions}", zoneLowColor = w.zoneLowColor, zoneNormalColor = w.zoneNormalColor,
        zoneHighColor = w.zoneHighColor, bodyColor = w.bodyColor, gaugeStyle = w.gaugeStyle, axis = w.axis,
        needleColor = w.needleColor, series = w.series, items = w.items,
    )

    /**
     * Yields null for a valid result, so a test expecting a Field fails with null against that
     * Field.
     */
    private fun fieldOf(result: Any) = (result as? Invalid)?.field

    @Test
    fun tagsAreRequiredShortAndUniqueAcrossTheProject() {
        val entry = WidgetConfig.create(WidgetKind.ENTRY, id = "w1", tag = "Pump1", xDp = 0, yDp = 0)
        // This widget lives on another page, "p2", which makes its tag a project-wide neighbour of
        // the entry.
        val other = TagRef(WidgetConfig.create(WidgetKind.ENTRY, id = "w2", tag = "Flow", xDp = 0, yDp = 0), "p2", "Second")
        // A tag of only spaces counts as missing.
        assertEquals(Field.TAG, fieldOf(WidgetValidator.validate(entry, formOf(entry).copy(tag = "  "))))
        // Twenty-five characters is refused as too long.
        assertEquals(Field.TAG, fieldOf(WidgetValidator.validate(entry, formOf(entry).copy(tag = "T".repeat(25)))))
        // "FLOW" is refused against "Flow" on page p2, so the clash check ignores letter case.
        assertEquals(Field.TAG, fieldOf(WidgetValidator.validate(entry, formOf(entry).copy(tag = "FLOW"), listOf(other))))
        // Its own unchanged tag never clashes, and the typed frame is what is saved.
        val saved = WidgetValidator.validate(entry, formOf(entry).copy(xDp = "12", widthDp = "160"), listOf(TagRef(entry, "p1", "Main"), other))
        // The typed strings "12" and "160" come back parsed into the saved config's ints.
        assertEquals(12, (saved as WidgetConfig).xDp)
        assertEquals(160, saved.widthDp)
        // A width of 39 is refused, while 160 passed above.
        assertEquals(Field.WIDTH, fieldOf(WidgetValidator.validate(entry, formOf(entry).copy(widthDp = "39"))))
    }

    @Test
    fun scalesAreCheckedAndTheNormalBandSaved() {
        val gauge = WidgetConfig.create(WidgetKind.GAUGE, id = "g1", tag = "Level", xDp = 0, yDp = 0)
        // A valid form yields the WidgetConfig itself, with the typed band parsed to doubles.
        val saved = WidgetValidator.validate(gauge, formOf(gauge).copy(normalLow = "30", normalHigh = "70")) as WidgetConfig
        assertEquals(30.0, saved.normalLow, 0.0)
        assertEquals(70.0, saved.normalHigh, 0.0)
        // A scale whose maximum equals its minimum is refused, and the fault is reported on the
        // maximum field.
        assertEquals(Field.SCALE_MAX, fieldOf(WidgetValidator.validate(gauge, formOf(gauge).copy(scaleMin = "100", scaleMax = "100"))))
        // A chart series allows at most four decimals, as the series dialog does.
        val trend = WidgetConfig.create(WidgetKind.TREND, id = "t1", tag = "Trend", xDp = 0, yDp = 0)
        // Five decimals on one series is one more than the four allowed.
        val series = ChartSeries(id = "s1", label = "A", serverId = "server1", decimals = 5)
        // The fault is reported on the whole SERIES field, not on a decimals field of the widget.
        assertEquals(Field.SERIES, fieldOf(WidgetValidator.validate(trend, formOf(trend).copy(series = listOf(series)))))
    }
}
