package com.cynonex.modbusclient

/** Why a brand file could not be made or read. */
enum class BrandProblem {
    /**
     * The JSON does not carry the brand file marker.
     */
    NOT_A_BRAND_FILE,

    /**
     * The file has a newer version than this app knows — a version fact, not damage.
     */
    NEWER_VERSION,

    /**
     * An unreadable file: bad JSON, a missing or malformed payload, or an unknown version.
     */
    DAMAGED,

    /**
     * The seal is malformed, names no issuer, or does not verify.
     */
    SEAL,

    /**
     * The brand name is blank.
     */
    NO_NAME,

    /**
     * A brand text is longer than allowed.
     */
    TOO_LONG,

    /**
     * The file or its payload is over the size limit.
     */
    FILE_TOO_LARGE,

    /**
     * The logo is over the byte limit.
     */
    LOGO_TOO_HEAVY,

    /**
     * The logo is not a PNG, or its dimensions are not positive.
     */
    LOGO_NOT_PNG,

    /**
     * The logo has an edge over the pixel limit.
     */
    LOGO_TOO_LARGE,
}
