package com.cynonex.modbusclient

/**
 * The language of a per-locale brand text — Persian (`fa`) or English (`en`).
 */
enum class BrandLanguage(
    val suffix: String,
) {
    FA("fa"),
    EN("en"),
    /**
     * The semicolon is required because the enum body declares a member after its entries.
     */
    ;

    /** The other language — the opposite of FA is EN and vice versa. */
    fun other(): BrandLanguage = if (this == FA) EN else FA
}
