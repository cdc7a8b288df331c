package com.cynonex.modbusclient

/** Where the brand's name and logo come from, if anywhere. */
enum class BrandSource {
    /** No brand is set. */
    NONE,

    OWN,

    /**
     * Always shown with a tile in Recents, even without a logo.
     */
    SEALED,
}
