package com.cynonex.modbusclient

/** The outcome of importing a brand. */
sealed interface ImportedBrand {

    /**
     * Not a data class, so two Offered values are equal only when identical.
     */
    class Offered(val brand: SealedBrand) : ImportedBrand

    data object Unchanged : ImportedBrand

    /** The import could not be used, with the reason. */
    data class Unusable(val problem: BrandProblem) : ImportedBrand
}
