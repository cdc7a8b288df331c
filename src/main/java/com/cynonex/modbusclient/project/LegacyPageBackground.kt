package com.cynonex.modbusclient.project

/**
 * The named backgrounds older designs gave their pages, mapped to the colours they stand for.
 * A name not known here falls back to the light background.
 */
object LegacyPageBackground {
    /**
     * The keys are the names older designs stored. Renaming one would send those designs to the
     * light fallback.
     */
    private val BY_KEY = mapOf(
        "white" to 0xFFFFFFFF.toInt(),
        "light" to 0xFFF7F5FA.toInt(),
        "slate" to 0xFFE2E8F0.toInt(),
        "dark" to 0xFF212933.toInt(),
        "blueprint" to 0xFF13315C.toInt(),
    )

    /** The colour a design drawn with [key] asked for, or the light background for an unknown name. */
    fun resolve(key: String?): Int = BY_KEY[key] ?: 0xFFF7F5FA.toInt()
}
