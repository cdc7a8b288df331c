package com.cynonex.modbusclient.logic

/**
 * An assembled program: bindings and rules plus the linear instruction array.
 */
data class TvmProgram(
    val bindings: List<TvmBinding>,
    val rules: List<TvmRule>,
    val code: List<TvmInstruction>,
    /** Debug probe registry. */
    val probes: List<TvmProbe> = emptyList(),
) {
    /**
     * If a varId repeats, the later binding wins.
     */
    val bindingsById: Map<Int, TvmBinding> = bindings.associateBy { it.varId }

    /** Feature mask this program requires. */
    val requiredFeatures: Int get() = TvmFeature.requiredBy(this)

    /**
     * requiredFeatures is recomputed from the program on every call.
     */
    fun requires(feature: Int): Boolean = (TvmFeature.mask(feature) and requiredFeatures) != 0
}
