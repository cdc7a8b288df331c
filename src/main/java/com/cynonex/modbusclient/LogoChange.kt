package com.cynonex.modbusclient

/**
 * What to do with the logo, as the picker hands it over.
 *
 * Three states, so that backing out of the picker ([Keep]) is never the same
 * as removing the logo ([Remove]).
 */
sealed interface LogoChange {
    /** Leave whatever is kept exactly as it is. */
    data object Keep : LogoChange

    /** Put these PNG bytes in place of the logo. */
    class Replace(val png: ByteArray) : LogoChange

    /** Delete what is kept. */
    data object Remove : LogoChange
}
