/*
 * Gives the integer values each TvmType allows as a LongRange; Long is needed because UINT32 tops
 * out at 4294967295, above Int.MAX_VALUE.
 */
package com.cynonex.modbusclient.logic

object TvmRange {
    fun of(type: TvmType): LongRange = when (type) {
        TvmType.INT16 -> Short.MIN_VALUE.toLong()..Short.MAX_VALUE.toLong()
        TvmType.UINT16 -> 0L..0xFFFFL
        TvmType.INT32 -> Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()
        TvmType.UINT32 -> 0L..0xFFFFFFFFL
        TvmType.BOOL -> 0L..1L
        // FLOAT32 spans all of Long, so it sets no integer bound.
        TvmType.FLOAT32 -> Long.MIN_VALUE..Long.MAX_VALUE
    }
}
