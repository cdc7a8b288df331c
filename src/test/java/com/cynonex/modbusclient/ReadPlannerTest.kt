/*
 * Checks ReadPlanner: how widgets merge into read blocks by unit, function and address gap, when
 * identical ungrouped reads share a request, and how sliceFor cuts each widget's values out of a
 * block.
 */
package com.cynonex.modbusclient

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ReadPlannerTest {

    private fun w(id: String, address: Int, type: DataType = DataType.INT16, unit: Int = 1, bit: Int = 0) =
        WidgetConfig(id = id, kind = WidgetKind.DISPLAY, tag = id, unitId = unit, registerAddress = address, dataType = type, bitIndex = bit)

    @Test
    fun groupsWithinTheGapAndNeverAcrossUnitsOrFunctions() {
        val widgets = listOf(w("a", 0), w("b", 3, DataType.FLOAT), w("c", 20), w("d", 1, unit = 2), w("e", 4, DataType.COIL))
        val blocks = ReadPlanner.plan(widgets, grouped = true, maxGap = 8)
        // Trace: a at 0 and FLOAT b at 3 to 4 form one block, start 0 and quantity 5; c at 20
        // starts 15 past that block's end, beyond maxGap 8; d is on unit 2; the coil e uses
        // function 1.
        assertEquals(
            listOf("1/3@0x5[a,b]", "1/3@20x1[c]", "2/3@1x1[d]", "1/1@4x1[e]"),
            blocks.map { "${it.unitId}/${it.functionCode}@${it.startAddress}x${it.quantity}${it.widgets.map { w -> w.id }}".replace(" ", "") },
        )
        // Ungrouped: identical reads share one request unless sharing is off.
        val twins = listOf(w("x", 7), w("y", 7))
        assertEquals(1, ReadPlanner.plan(twins, grouped = false, maxGap = 0).size)
        assertEquals(2, ReadPlanner.plan(twins, grouped = false, maxGap = 0, shareIdentical = false).size)
    }

    @Test
    fun slicesEachWidgetOutOfItsBlock() {
        val bit = w("bit", 2, DataType.BIT_IN_REGISTER, bit = 3)
        val float = w("f", 1, DataType.FLOAT)
        val block = ReadPlanner.plan(listOf(float, bit), grouped = true, maxGap = 8).single()
        // The block starts at register 1, with FLOAT f on registers 1 to 2 and the bit widget on
        // register 2.
        val values = intArrayOf(0x4120, 0x0008)
        assertArrayEquals(intArrayOf(0x4120, 0x0008), ReadPlanner.sliceFor(block, float, values))
        // Register 2 holds 0x0008, where bit 3 is set, so the slice is 1.
        assertArrayEquals(intArrayOf(1), ReadPlanner.sliceFor(block, bit, values))
        // A widget at 9 lies outside the block and gets an empty array.
        assertArrayEquals(IntArray(0), ReadPlanner.sliceFor(block, w("out", 9), values))
    }
}
