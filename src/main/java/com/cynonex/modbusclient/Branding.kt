/*
 * Holds a brand's texts, each defaulting to empty, picks the About or Contact text for a page and
 * language, and sets limits on branding input.
 */
package com.cynonex.modbusclient

/** The name, tagline and About and Contact texts a brand provides. */
data class Branding(
    val name: String = "",
    val tagline: String = "",
    val aboutFa: String = "",
    val aboutEn: String = "",
    val contactFa: String = "",
    val contactEn: String = "",
) {
    /**
     * Any language other than FA gets the English text.
     */
    fun document(page: BrandPage, language: BrandLanguage): String = when (page) {
        BrandPage.ABOUT -> if (language == BrandLanguage.FA) aboutFa else aboutEn
        BrandPage.CONTACT -> if (language == BrandLanguage.FA) contactFa else contactEn
    }

    /**
     * True when every field is empty or whitespace only.
     */
    val isBlank: Boolean
        get() = listOf(name, tagline, aboutFa, aboutEn, contactFa, contactEn).all { it.isBlank() }

    companion object {
        /** Upper bounds on branding input. */
        const val MAX_NAME = 24
        const val MAX_TAGLINE = 60
        const val MAX_DOCUMENT = 20_000
        const val MAX_LOGO_PX = 512
    }
}
