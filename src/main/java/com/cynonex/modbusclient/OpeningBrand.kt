package com.cynonex.modbusclient

/** What to do with a saved page's brand when a project is opened. */
sealed interface OpeningBrand {
    /** Ask about the given brand. */
    class Ask(val brand: SealedBrand) : OpeningBrand

    /** Open with the page's own look. */
    data object Unchanged : OpeningBrand
}
