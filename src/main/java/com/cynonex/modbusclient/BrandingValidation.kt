package com.cynonex.modbusclient

/** The result of checking user input before it is allowed near storage. */
sealed interface BrandingValidation {
    data class Valid(val branding: Branding) : BrandingValidation

    /**
     * Only the first failing field is reported, in the validator's check order.
     */
    data class Invalid(val field: Field) : BrandingValidation

    enum class Field { NAME, TAGLINE, ABOUT_FA, ABOUT_EN, CONTACT_FA, CONTACT_EN }
}
