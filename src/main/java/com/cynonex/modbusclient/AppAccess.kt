package com.cynonex.modbusclient

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Controls who may use the app, and what a given device is allowed to do.
 *
 * The licence is a code computed from the device id, so a device can verify
 * it offline.
 */
object AppAccess {

    /** Whether the trial limit is enforced. */
    const val ENFORCE_TRIAL = true

    const val TRIAL_MINUTES = 15

    private const val LICENCE_SALT = "<licence-salt>"
    private const val RUNTIME_SALT = "<runtime-salt>"
    private const val LOCKED_PROJECT_SALT = "<locked-project-salt>"

    private const val KEY_LICENCE = "licence"
    private const val KEY_LEGACY_PASSWORD = "password_hash"

    // --- Licence codes ---

    fun deviceId(context: Context): String {
        val android = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID,
        ) ?: "unknown"
        return group(encode(digest("$LICENCE_SALT/device/$android"), CODE_CHARS))
    }

    fun licenceFor(deviceId: String): String = codeFrom(LICENCE_SALT, deviceId)

    fun runtimeLicenceFor(deviceId: String): String = codeFrom(RUNTIME_SALT, deviceId)

    /** Which licence a code grants for this device, or null if it grants none. */
    fun levelOf(code: String, deviceId: String): Licence? = when {
        code matches licenceFor(deviceId) -> Licence.FULL
        code matches runtimeLicenceFor(deviceId) -> Licence.RUNTIME
        else -> null
    }

    /** Prefix of the HMAC key a brand seal is made with; the issuer's licence code follows it. */
    private const val BRAND_SALT = "<brand-salt>"

    private const val BRAND_MAC = "HmacSHA256"

    /** Marks [payload] as issued by the device [issuerDeviceId], keyed by that
     *  device's licence code. */
    fun brandSeal(issuerDeviceId: String, payload: ByteArray): ByteArray {
        val key = (BRAND_SALT + licenceFor(issuerDeviceId)).toByteArray()
        return Mac.getInstance(BRAND_MAC).run {
            init(SecretKeySpec(key, BRAND_MAC))
            doFinal(payload)
        }
    }

    fun brandSealValid(issuerDeviceId: String, payload: ByteArray, seal: ByteArray): Boolean =
        MessageDigest.isEqual(brandSeal(issuerDeviceId, payload), seal)

    /**
     * The key a locked project is sealed with. It is the same on every device,
     * because a project locked on one device is opened on another, so it is
     * not derived from anything on the device.
     */
    fun lockedProjectKey(): ByteArray = digest(LOCKED_PROJECT_SALT)

    fun licence(context: Context): Licence {
        val stored = prefs(context).getString(KEY_LICENCE, null) ?: return Licence.FREE
        return levelOf(stored, deviceId(context)) ?: Licence.FREE
    }

    fun isActivated(context: Context): Boolean = licence(context) != Licence.FREE

    /**
     * Store [code] for this device if it grants anything, and keep the better
     * of the two licences — activating a lower code never replaces a higher one.
     *
     * @return the licence now in force, or null if [code] was worth nothing.
     */
    fun activate(context: Context, code: String): Licence? {
        val granted = levelOf(code, deviceId(context)) ?: return null
        val current = licence(context)
        if (granted < current) return current
        prefs(context).edit().putString(KEY_LICENCE, normalise(code)).apply()
        return granted
    }

    // --- Legacy login ---

    /** Removes the password hash left by the old login, if there is one. */
    fun forgetLoginPassword(context: Context) {
        val prefs = prefs(context)
        if (KEY_LEGACY_PASSWORD in prefs) prefs.edit().remove(KEY_LEGACY_PASSWORD).apply()
    }

    // --- Plumbing ---

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun codeFrom(salt: String, deviceId: String): String =
        group(encode(digest("$salt/$deviceId"), CODE_CHARS))

    private fun digest(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    /** Unpadded base32 in [ALPHABET] order, cut to [chars] characters. */
    private fun encode(bytes: ByteArray, chars: Int): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (byte in bytes) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xff)
            bits += 8
            while (bits >= 5 && out.length < chars) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 0x1f])
            }
            if (out.length >= chars) break
        }
        return out.toString()
    }

    private fun group(code: String): String = code.chunked(4).joinToString("-")

    /** Whether two codes are the same once reduced to their [normalise]d forms: a stored code is
     *  normalised, a computed one is dashed. */
    private infix fun String.matches(other: String): Boolean = normalise(this) == normalise(other)

    /**
     * Reduce what a human typed to the form the codes are computed in:
     * upper-case it and drop every character not in [ALPHABET].
     */
    fun normalise(code: String): String = code.uppercase()
        .filter { it in ALPHABET }

    /** Crockford base32 alphabet: I, L, O and U are left out. */
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private const val CODE_CHARS = 16
    private const val DEVICE_CHARS = 16

    private const val PREFS = "tika_access"
}
