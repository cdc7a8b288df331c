package com.cynonex.modbusclient

/**
 * The brand the application itself wears — its name, its tagline and whether it shows a custom logo.
 */
data class BrandIdentity(
    val name: String,
    val tagline: String,
    val customLogo: Boolean,
    /**
     * Who set the applied brand.
     */
    val source: BrandSource = BrandSource.NONE,
    /**
     * Whether the brand asks to hide its logo.
     */
    val hideLogo: Boolean = false,
)
