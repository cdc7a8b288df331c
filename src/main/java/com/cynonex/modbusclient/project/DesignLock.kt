package com.cynonex.modbusclient.project

import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Password lock on a project: PBKDF2 verifiers for the password and for a recovery key,
 * plus the allowances that stay open while locked.
 */
data class DesignLock(
    val iterations: Int,
    val salt: String,
    val verifier: String,
    val recoverySalt: String,
    val recoveryVerifier: String,
    /** Things a locked project still lets the user change. */
    val allow: Set<LockAllowance> = emptySet(),
) {
    /**
     * UTF-8, the same encoding make uses for the verifier.
     */
    fun opensWith(password: String): Boolean =
        matches(password.toByteArray(Charsets.UTF_8), salt, verifier)

    /** Normalises [typed] before checking it against the recovery verifier. */
    fun opensWithRecoveryKey(typed: String): Boolean {
        val key = RecoveryKey.normalise(typed)
        // Only a key that normalises to exactly 20 characters is tried, which also skips the
        // costly derivation.
        if (key.length != 20) return false
        return matches(key.toByteArray(Charsets.US_ASCII), recoverySalt, recoveryVerifier)
    }

    private fun matches(secret: ByteArray, salt: String, verifier: String): Boolean {
        if (secret.isEmpty()) return false
        // A stored iteration count outside the allowed range is never trusted.
        if (iterations !in DesignLock.MIN_ITERATIONS..DesignLock.MAX_ITERATIONS) return false
        // A salt or verifier that fails to decode makes the check fail rather than throw.
        val saltBytes = DesignLockCodec.bytes(salt, DesignLock.SALT_BYTES) ?: return false
        val stored = DesignLockCodec.bytes(verifier, DesignLock.VERIFIER_BYTES) ?: return false
        val derived = Pbkdf2.hmacSha256(secret, saltBytes, iterations, DesignLock.VERIFIER_BYTES)
        // The comparison takes constant time, so timing does not reveal how many leading bytes
        // match.
        return MessageDigest.isEqual(derived, stored)
    }

    val allowsServerAddress: Boolean get() = LockAllowance.SERVER_ADDRESS in allow
    val allowsPhoneBook: Boolean get() = LockAllowance.PHONE_BOOK in allow

    companion object {
        const val VERSION = 1
        const val KDF = "PBKDF2-HMAC-SHA256"

        /** Stored with the lock, so older locks keep opening if this ever moves. */
        const val DEFAULT_ITERATIONS = 50_000
        /**
         * The same bounds are enforced when a stored lock is opened.
         */
        const val MIN_ITERATIONS = 10_000
        const val MAX_ITERATIONS = 2_000_000

        /** Length of a password, measured in code points. */
        const val MIN_PASSWORD_LENGTH = 4
        const val MAX_PASSWORD_LENGTH = 64

        const val SALT_BYTES = 16
        const val VERIFIER_BYTES = 32

        /**
         * Why [password] won't do, or null if it will.
         *
         * Counted in code points rather than UTF-16 units, so a character outside the basic
         * plane counts once.
         */
        fun passwordProblem(password: String): PasswordProblem? {
            // Example: "ab😀c" is 5 UTF-16 units but 4 code points, so it meets the minimum.
            val length = password.codePointCount(0, password.length)
            return when {
                length < MIN_PASSWORD_LENGTH -> PasswordProblem.TOO_SHORT
                length > MAX_PASSWORD_LENGTH -> PasswordProblem.TOO_LONG
                else -> null
            }
        }

        @OptIn(ExperimentalEncodingApi::class)
        fun make(
            password: String,
            allow: Set<LockAllowance> = emptySet(),
            random: SecureRandom = SecureRandom(),
            iterations: Int = DEFAULT_ITERATIONS,
        ): DesignLockResult {
            // A weak password returns a result. An out-of-range iteration count throws, because
            // that is a caller error.
            passwordProblem(password)?.let { return DesignLockResult.Refused(it) }
            require(iterations in MIN_ITERATIONS..MAX_ITERATIONS) { "iterations out of range" }

            val passwordSalt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
            val recoverySalt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
            val recovery = RecoveryKey.generate(random)

            val lock = DesignLock(
                iterations = iterations,
                salt = Base64.encode(passwordSalt),
                verifier = Base64.encode(
                    Pbkdf2.hmacSha256(password.toByteArray(Charsets.UTF_8),
                        passwordSalt, iterations, VERIFIER_BYTES)),
                recoverySalt = Base64.encode(recoverySalt),
                recoveryVerifier = Base64.encode(
                    Pbkdf2.hmacSha256(RecoveryKey.normalise(recovery).toByteArray(Charsets.US_ASCII),
                        recoverySalt, iterations, VERIFIER_BYTES)),
                allow = allow.toSet(),
            )
            // The plain recovery key exists only in this result. The lock keeps just its salt and
            // verifier.
            return DesignLockResult.Made(lock, recovery)
        }
    }
}
