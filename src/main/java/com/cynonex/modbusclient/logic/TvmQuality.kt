package com.cynonex.modbusclient.logic

/**
 * Quality states of a value; each one's bit in a quality mask is [mask].
 */
enum class TvmQuality(val code: Int) {
    GOOD(0),
    UNINITIALIZED(1),
    STALE(2),
    COMM_ERROR(3),
    BAD_DATA(4),
    DISABLED(5);

    /**
     * Example: STALE (code 2) has mask 0x04.
     */
    val mask: Int get() = 1 shl code

    companion object {
        /**
         * Covers codes 0..5; a new quality needs this mask widened.
         */
        const val ALL_MASK = (1 shl 6) - 1  // 0x3F

        // Every quality except UNINITIALIZED.
        val READ_ONCE_MASK = UNINITIALIZED.mask.inv() and ALL_MASK
    }
}
