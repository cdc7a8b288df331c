package com.cynonex.modbusclient.project

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONArray
import org.json.JSONObject

/** Turns a [DesignLock] into the JSON the project file stores, and back again. */
@OptIn(ExperimentalEncodingApi::class)
object DesignLockCodec {

    private const val KEY_VERSION = "v"
    private const val KEY_KDF = "kdf"
    private const val KEY_ITERATIONS = "iterations"
    private const val KEY_SALT = "salt"
    private const val KEY_VERIFIER = "verifier"
    private const val KEY_RECOVERY_SALT = "recoverySalt"
    private const val KEY_RECOVERY_VERIFIER = "recoveryVerifier"
    private const val KEY_ALLOW = "allow"

    fun encode(lock: DesignLock): JSONObject = JSONObject().apply {
        put(KEY_VERSION, 1)
        put(KEY_KDF, "PBKDF2-HMAC-SHA256")
        put(KEY_ITERATIONS, lock.iterations)
        put(KEY_SALT, lock.salt)
        put(KEY_VERIFIER, lock.verifier)
        put(KEY_RECOVERY_SALT, lock.recoverySalt)
        put(KEY_RECOVERY_VERIFIER, lock.recoveryVerifier)
        // Allowances are written in declaration order, whatever order the set holds them in.
        put(KEY_ALLOW, JSONArray().apply {
            LockAllowance.entries.forEach { if (it in lock.allow) put(it.key) }
        })
    }

    /**
     * Reads a design lock out of a project.
     *
     * Throws [ProjectFormatException] if the lock is from a newer format, or if any field is
     * missing or malformed.
     */
    fun decode(json: JSONObject): DesignLock {
        // A block without a version reads as 0, so it is reported as damaged rather than as coming
        // from a newer app.
        val version = json.optInt(KEY_VERSION, 0)
        if (version > 1) {
            throw ProjectFormatException(
                "This project's design lock was made with a newer version of the app " +
                    "(lock format $version)",
            )
        }
        // Anything but a version-1 block is treated as damaged.
        if (version != 1) throw damaged()
        // Only the one key derivation function is understood.
        if (json.optString(KEY_KDF) != "PBKDF2-HMAC-SHA256") throw damaged()

        // A missing or non-numeric count reads as 0, which falls outside the accepted bounds
        // below.
        val iterations = json.optInt(KEY_ITERATIONS, 0)
        // The work factor has to lie within fixed bounds for the lock to be believed.
        if (iterations !in 10_000..2_000_000) throw damaged()

        // A missing allow list means no allowances; keys this app does not know are skipped.
        val rawAllow = json.optJSONArray(KEY_ALLOW)
        val allow = if (rawAllow == null) {
            emptySet()
        } else {
            buildSet {
                for (i in 0 until rawAllow.length()) {
                    // Non-string entries are turned into text and usually match no key, so they
                    // are dropped. Duplicate keys collapse into one entry in the set.
                    LockAllowance.fromKey(rawAllow.optString(i))?.let(::add)
                }
            }
        }

        // Salts must decode to exactly 16 bytes (24 Base64 characters) and verifiers to 32 bytes
        // (44 characters).
        return DesignLock(
            iterations = iterations,
            salt = field(json, KEY_SALT, 16),
            verifier = field(json, KEY_VERIFIER, 32),
            recoverySalt = field(json, KEY_RECOVERY_SALT, 16),
            recoveryVerifier = field(json, KEY_RECOVERY_VERIFIER, 32),
            allow = allow,
        )
    }

    private fun field(json: JSONObject, key: String, size: Int): String {
        // Re-encoded from the decoded bytes, so the stored text is always in canonical form.
        val encoded = json.optString(key)
        // A missing key yields text that fails the size check, so it is reported as damage like
        // any malformed value.
        return bytes(encoded, size)?.let(Base64.Default::encode) ?: throw damaged()
    }

    /** The Base64 [text] decoded, if it is exactly [size] bytes long; null otherwise. */
    internal fun bytes(text: String, size: Int): ByteArray? =
        try {
            // Malformed Base64 makes decode throw, and that is turned into null so every bad field
            // gives the same damaged error.
            Base64.Default.decode(text).takeIf { it.size == size }
        } catch (e: IllegalArgumentException) {
            null
        }

    private fun damaged() = ProjectFormatException(
        "This project file is damaged or was changed outside the app",
    )
}
