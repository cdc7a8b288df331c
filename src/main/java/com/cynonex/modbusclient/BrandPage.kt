package com.cynonex.modbusclient

/**
 * A brand page kind; [stem] names it.
 */
enum class BrandPage(
    val stem: String,
) {
    /**
     * Each stem is the lowercase entry name, such as ABOUT → "about".
     */
    ABOUT("about"),
    CONTACT("contact"),
}
