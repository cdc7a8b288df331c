/*
 * Checks RegisterCodec in both directions against one table: encode turns typed text into wire
 * words and format turns those words back into display text. A TEXT_ASCII round trip and a scaled
 * Format cover the other overloads, and refusals must surface as EncodeException. For example,
 * INT32_LE "70000" is 0x00011170 with the low word 0x1170 sent first, and FLOAT "10" is 0x41200000
 * split into 0x4120 and 0.
 */
package com.cynonex.modbusclient

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class RegisterCodecTest {

    @Test
    fun encodesAndFormatsEveryDataType() {
        // type, typed text, wire words, text read back
        val cases = listOf(
            listOf(DataType.COIL, "on", intArrayOf(1), "1"),
            listOf(DataType.UINT16, "65535", intArrayOf(0xFFFF), "65535"),
            listOf(DataType.INT16, "-1", intArrayOf(0xFFFF), "-1"),
            listOf(DataType.UINT32, "4294967295", intArrayOf(0xFFFF, 0xFFFF), "4294967295"),
            listOf(DataType.INT32, "-2", intArrayOf(0xFFFF, 0xFFFE), "-2"),
            listOf(DataType.INT32_LE, "70000", intArrayOf(0x1170, 1), "70000"),
            listOf(DataType.FLOAT, "10", intArrayOf(0x4120, 0), "10"),
            listOf(DataType.FLOAT_SWAPPED, "10", intArrayOf(0, 0x4120), "10"),
            listOf(DataType.HEX16, "00ff", intArrayOf(0xFF), "0x00FF"),
            listOf(DataType.HEX32, "12345678", intArrayOf(0x1234, 0x5678), "0x12345678"),
        )
        // Each case is a List<Any>, so destructuring uses List's component1 to component4 and
        // every element needs a cast before use.
        for ((type, text, words, shown) in cases) {
            // The cast smart-casts type for the rest of the loop body, and the IntArray cast on
            // the next line does the same for words.
            type as DataType
            assertArrayEquals(type.name, words as IntArray, RegisterCodec.encode(type, text as String))
            assertEquals(type.name, shown, RegisterCodec.format(type, words))
        }
        // trim drops surrounding whitespace before comparing, so only the two characters decide
        // the match.
        assertEquals("AB", RegisterCodec.format(DataType.TEXT_ASCII, RegisterCodec.encode(DataType.TEXT_ASCII, "AB", 2)).trim())
        // Scale and offset: raw * T + offset, rounded to the decimals, padded to the digits.
        val scaled = RegisterCodec.Format(decimals = 1, digits = 4, scaleFactor = 0.1, offset = 0.0)
        // 2323 × 0.1 + 0 = 232.3 with one decimal, and the integer part is padded to four digits,
        // giving "0232.3".
        assertEquals("0232.3", RegisterCodec.format(DataType.UINT16, scaled, intArrayOf(2323)))
        // The reverse path: (232.3 − 0) / 0.1 = 2323.
        assertArrayEquals(intArrayOf(2323), RegisterCodec.encode(DataType.UINT16, scaled, "232.3"))
    }

    @Test
    fun refusesValuesThatDoNotFit() {
        // Each pair sits just past a limit or has no meaning: 65536 is one above the UINT16
        // maximum, −32769 is one below the INT16 minimum, "maybe" is not a coil word, NONE has no
        // encoding, and blank text is no number.
        for ((type, text) in listOf(DataType.UINT16 to "65536", DataType.INT16 to "-32769", DataType.COIL to "maybe", DataType.NONE to "1", DataType.INT16 to " ")) {
            try {
                RegisterCodec.encode(type, text)
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted value fails the test with its type and text.
                fail("$type $text")
            } catch (e: RegisterCodec.EncodeException) {
                // expected
            }
        }
    }
}
