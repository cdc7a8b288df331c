package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.AppAccess
import org.json.JSONObject
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.math.min
import kotlin.text.Charsets

/**
 * The seal laid around project data: AES-GCM under the installation's locked
 * project key, written as a small JSON envelope holding the nonce and the
 * ciphertext (with its tag) in Base64.
 *
 * Any change to a sealed envelope fails to decrypt.
 */
object ProjectSeal {

    /** The seal format version. */
    const val VERSION = 1

    const val ALGORITHM = "A256GCM"
    const val NONCE_BYTES = 12

    private const val KEY_VERSION = "v"
    private const val KEY_ALGORITHM_NAME = "alg"
    private const val KEY_NONCE = "nonce"
    private const val KEY_DATA = "data"

    /**
     * The associated data bound into every [VERSION]-1 seal. Changing it makes
     * every stored version-1 seal fail to decrypt.
     */
    private val ASSOCIATED = "hmi-locked/1".toByteArray(Charsets.US_ASCII)

    private const val CIPHER = "AES/GCM/NoPadding"
    private const val KEY_ALGORITHM = "AES"
    private const val TAG_BITS = 128
    private const val TAG_BYTES = 16

    // Fixed text between the parts of a written envelope, so [shutAsWritten]
    // can find the parts at known offsets without parsing JSON.
    private const val HEAD = """{"v":$VERSION,"alg":"$ALGORITHM","nonce":""""
    private const val MIDDLE = "\",\"data\":\""
    private const val TAIL = "\"}"

    // The ciphertext is encoded in pieces of this size. 49152 is a multiple of 3,
    // so every piece but the last ends on a full four-character group and the
    // pieces join to the same text as a one-shot encode.
    private const val BASE64_PIECE = 48 * 1024
    /**
     * 12 nonce bytes are a whole number of 3-byte groups, so they always encode to exactly 16
     * Base64 characters with no padding.
     */
    private const val NONCE_CHARS = 16

    /**
     * A sealed project held as its parts: the nonce, and the ciphertext with
     * its tag.
     */
    class Shut(
        internal val nonce: ByteArray,
        data: ByteArray,
    ) {
        private var data: ByteArray? = data

        /**
         * Ciphertext and tag, handed over once; the reference is dropped so the
         * bytes are not kept alive here.
         */
        internal fun take(): ByteArray = checkNotNull(data) { "a seal is opened once" }.also { data = null }
    }

    /**
     * [shut]'s value for the envelope [from]..[to) of [file], read in place,
     * or null where the bytes are not laid out exactly as [sealedText] writes
     * them or do not decode. Nothing is decrypted here.
     */
    fun shutAsWritten(file: ByteArray, from: Int, to: Int): Shut? {
        var shut: Shut? = null
        // Start of the closing TAIL. Requiring tail >= dataStart keeps the data range from running
        // backwards.
        val tail = to - TAIL.length
        val dataStart = from + HEAD.length + NONCE_CHARS + MIDDLE.length
        if (from >= 0 && to <= file.size && tail >= dataStart &&
            file.holds(HEAD, from) && file.holds(MIDDLE, from + HEAD.length + NONCE_CHARS) &&
            file.holds(TAIL, tail)
        ) {
            try {
                val nonce = Base64.Default.decode(file, from + HEAD.length, from + HEAD.length + NONCE_CHARS)
                val data = Base64.Default.decode(file, dataStart, tail)
                // Any nonce but 12 bytes is refused, and data shorter than the 16-byte tag cannot
                // hold a ciphertext, so both give null as [shut] would fail.
                if (nonce.size == NONCE_BYTES && data.size >= TAG_BYTES) {
                    shut = Shut(nonce, data)
                }
            } catch (_: IllegalArgumentException) {
            }
        }
        return shut
    }

    private fun ByteArray.holds(text: String, at: Int): Boolean {
        if (at < 0 || at + text.length > size) return false
        // Each character is compared as one byte. This holds only because HEAD, MIDDLE and TAIL
        // are ASCII.
        for (i in text.indices) if (this[at + i] != text[i].code.toByte()) return false
        return true
    }

    /** The seal over [plain], as a JSON envelope. */
    fun seal(plain: ByteArray): JSONObject = JSONObject(sealedText("", "") { plain })

    /**
     * The envelope sealing [plain], written between [before] and [after].
     *
     * The ciphertext is encoded into a builder sized up front, piece by piece,
     * rather than through an intermediate Base64 string.
     */
    fun sealedText(before: String, after: String, plain: () -> ByteArray): String {
        // A fresh random nonce for every seal. GCM must never reuse a nonce under the same key.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val ciphertext = encrypt(plain(), nonce)
        // Exact final length, so the builder never grows. The decoded form needs the same size
        // again.
        val size = before.length + HEAD.length + NONCE_CHARS + MIDDLE.length +
            base64Length(ciphertext.size) + TAIL.length + after.length
        return StringBuilder(size).apply {
            append(before).append(HEAD).append(Base64.Default.encode(nonce)).append(MIDDLE)
            var i = 0
            while (i < ciphertext.size) {
                val end = min(i + BASE64_PIECE, ciphertext.size)
                Base64.Default.encodeToAppendable(ciphertext, this, i, end)
                i = end
            }
            append(TAIL).append(after)
        }.toString()
    }

    /**
     * Padded Base64 length. For example, 17 bytes give (17 + 2) / 3 * 4 = 24 characters.
     */
    private fun base64Length(bytes: Int) = (bytes + 2) / 3 * 4

    /** Check an envelope's shape and decode it; say so for anything it is not. */
    fun shut(sealed: JSONObject): Shut {
        val version = sealed.optInt(KEY_VERSION, 0)
        // A missing version reads as 0 and is reported as damaged. Only a larger number is blamed
        // on a newer app.
        if (version > VERSION) {
            throw ProjectFormatException(
                "This project was made with a newer version of the app (seal format $version)")
        }
        if (version != VERSION ||
            sealed.optString(KEY_ALGORITHM_NAME) != ALGORITHM
        ) {
            throw damaged()
        }
        val nonce = base64(sealed.optString(KEY_NONCE))
        val data = base64(sealed.optString(KEY_DATA))
        if (nonce == null || nonce.size != NONCE_BYTES || data == null || data.size < TAG_BYTES) {
            throw damaged()
        }
        return Shut(nonce, data)
    }

    /**
     * Decrypt an envelope's parts.
     *
     * A file that does not authenticate is reported as damaged.
     */
    fun open(shut: Shut): ByteArray {
        val nonce = shut.nonce
        // take() throws if this Shut was already opened. A Shut opens once.
        return decrypt(shut.take(), nonce)
            ?: throw damaged()
    }

    /** [open], from an envelope object ([shut] followed by decryption, in one call). */
    fun open(sealed: JSONObject): ByteArray = open(shut(sealed))

    private val random = SecureRandom()

    /** AES/GCM of [plain] under [nonce], the installation key and the fixed [ASSOCIATED]. */
    internal fun encrypt(plain: ByteArray, nonce: ByteArray): ByteArray = cipher(Cipher.ENCRYPT_MODE, nonce)
        .doFinal(plain)

    /** [encrypt]'s other side; null where [data] does not decrypt and authenticate. */
    internal fun decrypt(data: ByteArray, nonce: ByteArray): ByteArray? = try {
        // A tag mismatch (AEADBadTagException) is a GeneralSecurityException, so altered data or
        // the wrong key gives null.
        cipher(Cipher.DECRYPT_MODE, nonce).doFinal(data)
    } catch (_: GeneralSecurityException) {
        null
    }

    /**
     * A new Cipher and a fresh key lookup on every call. GCM in encrypt mode refuses to be reused
     * with the same nonce.
     */
    private fun cipher(mode: Int, nonce: ByteArray): Cipher = Cipher.getInstance(CIPHER).apply {
        init(mode, SecretKeySpec(AppAccess.lockedProjectKey(), KEY_ALGORITHM), GCMParameterSpec(TAG_BITS, nonce))
        updateAAD(ASSOCIATED)
    }

    private fun base64(text: String): ByteArray? = try {
        // optString gives "" for a missing field, so an absent nonce or data counts as damaged
        // rather than empty.
        if (text.isEmpty()) null else Base64.Default.decode(text)
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun damaged() = ProjectFormatException(
        "This project file is damaged or was changed outside the app")
}
