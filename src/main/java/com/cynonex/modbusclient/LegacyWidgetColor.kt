package com.cynonex.modbusclient

/**
 * The named widget colours an older project may have recorded, turned back
 * into the ARGB colour each name meant.
 */
object LegacyWidgetColor {

    /** Every name the old format accepted. */
    private val BY_KEY = mapOf(
        "default" to DEFAULT,
        "white" to 0xFFFFFFFF.toInt(),
        "black" to 0xFF1B1B1B.toInt(),
        "grey" to 0xFFB0BEC5.toInt(),
        "green" to 0xFFA5D6A7.toInt(),
        "blue" to 0xFF90CAF9.toInt(),
        "amber" to 0xFFFFE082.toInt(),
        "red" to 0xFFEF9A9A.toInt(),
    )

    /**
     * Being a const, this is inlined, so BY_KEY above sees its value although it is declared
     * first. Each 0xFF… literal is a Long, and toInt keeps its 32 bits as ARGB.
     */
    private const val DEFAULT = 0xFFF5F5F5.toInt()

    /**
     * The colour a stored name meant, or [fallback] for a null key, for
     * `"default"`, and for any name this table does not hold.
     */
    fun resolve(key: String?, fallback: Int): Int =
        if (key == null || key == "default") fallback else BY_KEY[key] ?: fallback
}
