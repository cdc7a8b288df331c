package com.cynonex.modbusclient

/** What became of a single brand file on its own. */
sealed interface LoneBrandFile {
    data object Refused : LoneBrandFile

    /**
     * First and Offered both carry the brand read from the file; Refused carries nothing.
     */
    class First(val brand: SealedBrand) : LoneBrandFile

    class Offered(val brand: SealedBrand) : LoneBrandFile

    /** The file could not be used, for the reason in [problem]. */
    data class Unusable(val problem: BrandProblem) : LoneBrandFile
}
