package com.cynonex.modbusclient

/**
 * The live state of one widget at runtime.
 */
data class WidgetState(
    /** Rendered value — null before first read. */
    val value: String? = null,

    /** Raw register words behind [value]. */
    val rawRegisters: List<Int>? = null,

    /** For bit widgets: the last known on/off state. */
    val bit: Boolean? = null,

    val successCount: Long = 0,
    val errorCount: Long = 0,
    val lastRttMs: Long? = null,

    /** Last failure, or null if the most recent attempt worked. */
    val error: String? = null,

    /** Last write outcome. */
    val writeMessage: String? = null,
    val writeFailed: Boolean = false,

    /** Epoch-ms of the last completed read. */
    val lastReadAtMs: Long? = null
) {
    /** Raw words in hex, space-separated; null when none. */
    val rawText: String?
        get() {
            // An empty list is treated like null, so callers get null rather than an empty string.
            val regs = rawRegisters?.takeIf { it.isNotEmpty() } ?: return null
            // Each word is padded to at least four hex digits, so 255 becomes "0x00FF". Values
            // wider than 16 bits print more digits.
            return regs.joinToString(" ", transform = HexWord)
        }
}
