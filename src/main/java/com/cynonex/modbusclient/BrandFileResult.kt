package com.cynonex.modbusclient

/**
 * The outcome of making or reading a brand file.
 *
 *  - [Valid]    — the sealed brand.
 *  - [Invalid]  — the problem that stopped it.
 */
sealed interface BrandFileResult {
    /**
     * Carries the sealed brand when making or reading succeeded.
     */
    data class Valid(
        val brand: SealedBrand,
    ) : BrandFileResult

    /**
     * Carries the single first problem found; checks stop there.
     */
    data class Invalid(
        val problem: BrandProblem,
    ) : BrandFileResult
}
