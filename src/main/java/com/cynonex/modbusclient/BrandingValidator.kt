/*
 * Normalises six branding text fields, then checks their lengths, returning either the normalised
 * set or only the first field over its limit.
 */
package com.cynonex.modbusclient

/** Normalises and validates the editable branding fields. */
object BrandingValidator {
    /**
     * Matches any whitespace run, including tabs and line breaks, so a name pasted over several
     * lines still folds into one line.
     */
    private val WHITE_SPACE = Regex("\\s+")

    /** Normalise independent fields, then validate all of them as one set. */
    fun validate(
        name: String,
        tagline: String,
        aboutFa: String,
        aboutEn: String,
        contactFa: String,
        contactEn: String,
    ): BrandingValidation {
        val branding = Branding(
            name = oneLine(name),
            tagline = oneLine(tagline),
            aboutFa = document(aboutFa),
            aboutEn = document(aboutEn),
            contactFa = document(contactFa),
            contactEn = document(contactEn),
        )

        // The order of the checks sets which field is reported: a 25-character name with a
        // 70-character tagline yields NAME.
        val failed = when {
            // Limits apply after normalisation, so "  Ab   Cd " counts as 5.
            branding.name.length > 24 -> BrandingValidation.Field.NAME
            branding.tagline.length > 60 -> BrandingValidation.Field.TAGLINE
            branding.aboutFa.length > 20000 -> BrandingValidation.Field.ABOUT_FA
            branding.aboutEn.length > 20000 -> BrandingValidation.Field.ABOUT_EN
            branding.contactFa.length > 20000 -> BrandingValidation.Field.CONTACT_FA
            branding.contactEn.length > 20000 -> BrandingValidation.Field.CONTACT_EN
            else -> null
        }
        return failed?.let(BrandingValidation::Invalid)
            ?: BrandingValidation.Valid(branding)
    }

    fun oneLine(text: String): String =
        text.trim().replace(WHITE_SPACE, " ")

    /**
     * CRLF is replaced before a lone CR, so a Windows line ending becomes one newline, not two.
     */
    fun document(text: String): String =
        text.replace("\r\n", "\n").replace('\r', '\n').trim()
}
