/*
 * Derives a key of the requested length from a password and salt by PBKDF2 with HMAC-SHA256. One
 * Mac, keyed once with the password, computes every HMAC; each output block XORs a chain of HMACs
 * seeded by the salt plus a block counter, and the last block is cut to fit.
 */
package com.cynonex.modbusclient.project

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * PBKDF2 with HMAC-SHA256 as the pseudorandom function.
 */
internal object Pbkdf2 {

    private const val HMAC = "HmacSHA256"

    /**
     * @param iterations at least 1
     * @param length     at least 1
     */
    fun hmacSha256(password: ByteArray, salt: ByteArray, iterations: Int, length: Int): ByteArray {
        require(iterations >= 1) { "iterations must be at least 1" }
        require(length >= 1) { "length must be at least 1" }

        val mac = Mac.getInstance(HMAC)
        mac.init(SecretKeySpec(password, HMAC))

        val hLen = mac.macLength
        val out = ByteArray(length)
        val t = ByteArray(hLen)
        val u = ByteArray(hLen)
        var blockIndex = 1
        var written = 0
        while (written < length) {
            // U_1 = HMAC(password, salt || INT(blockIndex))
            mac.update(salt)
            // The block index goes in as four big-endian bytes, so block 1 is 00 00 00 01.
            mac.update((blockIndex ushr 24).toByte())
            mac.update((blockIndex ushr 16).toByte())
            mac.update((blockIndex ushr 8).toByte())
            mac.update(blockIndex.toByte())
            mac.doFinal(u, 0)
            u.copyInto(t)
            // U_i = HMAC(password, U_{i-1});  T = U_1 ^ U_2 ^ ... ^ U_n
            repeat(iterations - 1) {
                mac.update(u)
                mac.doFinal(u, 0)
                for (i in 0 until hLen) {
                    t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
                }
            }
            // With hLen 32 and length 40, the second block contributes only 8 bytes.
            val n = minOf(hLen, length - written)
            t.copyInto(out, written, 0, n)
            written += n
            blockIndex++
        }
        return out
    }
}
