package com.cynonex.modbusclient

/** The brand and logo as they stand on the loaded file, with who sealed
 *  them and when. A null logo means the file was sealed without one. */
class SealedBrand(
    val branding: Branding,
    val logo: ByteArray?,
    val issuer: String,
    val issuedAt: Long,
    val file: String,
) {
    /** Whether the given brand and logo are exactly the sealed ones. */
    fun shows(branding: Branding, logo: ByteArray?): Boolean =
        this.branding == branding && this.logo.contentEquals(logo)
}
