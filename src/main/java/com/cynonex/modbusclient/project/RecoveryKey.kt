package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.AppAccess
import java.security.SecureRandom

/**
 * The recovery key: random characters from a 32-letter alphabet, written in
 * dash-separated groups.
 */
object RecoveryKey {

    /** 20 characters of 5 bits each: 100 bits. */
    const val LENGTH = 20

    /** Characters per dash-separated group. */
    private const val GROUP = 4

    /**
     * A fresh key drawn from [random], formatted. The alphabet is digits and
     * uppercase letters without I, L, O or U.
     */
    fun generate(random: SecureRandom = SecureRandom()): String {
        val raw = buildString {
            // nextInt(32) picks each of the 32 alphabet characters with equal chance, giving 5
            // bits per character.
            repeat(LENGTH) { append("0123456789ABCDEFGHJKMNPQRSTVWXYZ"[random.nextInt(32)]) }
        }
        return format(raw)
    }

    /**
     * The key is normalised before grouping. Twenty characters make five groups of four, joined by
     * four dashes.
     */
    fun format(key: String): String = normalise(key).chunked(GROUP).joinToString("-")

    fun normalise(typed: String): String =
        AppAccess.normalise(typed)
}
