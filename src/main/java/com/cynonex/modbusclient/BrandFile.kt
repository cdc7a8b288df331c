package com.cynonex.modbusclient

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and writes the portable form of a brand: a sealed JSON file.
 *
 *  - `format` + `v` identify the envelope; a newer `v` is reported as such, not as damage;
 *  - `payload` is one base64 blob holding the brand content (name, tagline, the four locale pages,
 *    the logo bytes, the issuer and the issue time);
 *  - `seal` is a base64 seal over those payload bytes, made and checked by [AppAccess].
 *
 * This file holds no key: [make] asks [AppAccess] to seal, [decode] asks it to verify.
 *
 * Every byte of a file read here is untrusted. The payload is rejected before decoding if it is too
 * long, and logo bytes are accepted only after their PNG dimensions are within the cap.
 */
@OptIn(ExperimentalEncodingApi::class)
object BrandFile {
    /**
     * A file whose v is larger than this is reported as NEWER_VERSION, and any other value that
     * differs is DAMAGED, so raise this only when the payload layout changes.
     */
    const val VERSION = 1

    /** The envelope's `format` marker. */
    const val FORMAT = "hmi-brand"

    /** The largest brand file accepted, in characters; a memory safeguard. */
    const val MAX_FILE_CHARS = 4 * 1024 * 1024

    /** The largest logo the file may carry, in decoded bytes. */
    const val MAX_LOGO_BYTES = 1024 * 1024

    /** The eight bytes every PNG opens with. */
    private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /**
     * Does this JSON object carry the brand file marker? Only the `format` field is checked.
     */
    fun isBrandFile(root: JSONObject): Boolean = root.optString(KEY_FORMAT) == FORMAT

    /**
     * Seal one brand into a file under [issuer].
     *
     * Returns the sealed file as a [SealedBrand], or the problem with the input:
     * [BrandProblem.NO_NAME], [BrandProblem.TOO_LONG], or the logo's own faults
     * ([BrandProblem.LOGO_TOO_HEAVY], [BrandProblem.LOGO_NOT_PNG], [BrandProblem.LOGO_TOO_LARGE]).
     */
    fun make(branding: Branding, logo: ByteArray?, issuer: String, issuedAt: Long): BrandFileResult {
        // Validation runs before anything is sealed, so a file is never made from text that decode
        // would refuse.
        val text = when (val checked = validate(branding)) {
            is Checked.Refused -> return BrandFileResult.Invalid(checked.problem)
            is Checked.Ok -> checked.branding
        }
        // The logo gets the same check decode applies, so make never seals a logo the reader would
        // reject.
        logo?.let { bytes ->
            logoProblem(bytes)?.let { return BrandFileResult.Invalid(it) }
        }

        // The content the issuer seals: every string, the logo bytes, and who claims them. The icon
        // is written as an empty string.
        val payload =
            JSONObject().apply {
                put(KEY_NAME, text.name)
                put(KEY_TAGLINE, text.tagline)
                put(KEY_ABOUT_FA, text.aboutFa)
                put(KEY_ABOUT_EN, text.aboutEn)
                put(KEY_CONTACT_FA, text.contactFa)
                put(KEY_CONTACT_EN, text.contactEn)
                // No logo is written as an empty string, which decode reads back as no logo.
                put(KEY_LOGO, logo?.let { Base64.encode(it) } ?: "")
                put(KEY_ICON, "")
                put(KEY_ISSUER, issuer)
                put(KEY_ISSUED_AT, issuedAt)
            }
        // The seal covers these exact UTF-8 bytes. The reader verifies the decoded payload bytes,
        // not re-serialised JSON, so key order or whitespace never breaks it.
        val payloadBytes = payload.toString().toByteArray(Charsets.UTF_8)
        val file =
            JSONObject().apply {
                put(KEY_FORMAT, FORMAT)
                put(KEY_VERSION, VERSION)
                put(KEY_PAYLOAD, Base64.encode(payloadBytes))
                put(KEY_SEAL, Base64.encode(AppAccess.brandSeal(issuer, payloadBytes)))
            }.toString(2)
        // The logo is copied, so the caller changing its array later cannot alter the returned
        // brand.
        return BrandFileResult.Valid(
            SealedBrand(text, logo?.copyOf(), issuer, issuedAt, file),
        )
    }

    /**
     * Read a brand file from [text]. Text longer than [MAX_FILE_CHARS] is
     * [BrandProblem.FILE_TOO_LARGE]; text that is not a JSON object is [BrandProblem.DAMAGED].
     */
    fun decode(text: String): BrandFileResult {
        // The length bound comes before parsing, so oversized text never reaches the JSON parser.
        if (text.length > MAX_FILE_CHARS) return BrandFileResult.Invalid(BrandProblem.FILE_TOO_LARGE)
        val root = parseRoot(text) ?: return BrandFileResult.Invalid(BrandProblem.DAMAGED)
        return decode(root, text)
    }

    /**
     * Check [root] as a brand file, in order:
     *
     *  1. not a brand file → [BrandProblem.NOT_A_BRAND_FILE];
     *  2. a newer `v` → [BrandProblem.NEWER_VERSION];
     *  3. any other `v` than the known one → [BrandProblem.DAMAGED];
     *  4. a missing, unreadable or too long payload → [BrandProblem.DAMAGED] or
     *     [BrandProblem.FILE_TOO_LARGE];
     *  5. a malformed seal, no issuer, or a seal that does not verify → [BrandProblem.SEAL];
     *  6. the content and the logo are validated last.
     *
     * [file] is kept as the sealed brand's file text.
     */
    fun decode(
        root: JSONObject,
        file: String = root.toString(),
    ): BrandFileResult {
        if (!isBrandFile(root)) return BrandFileResult.Invalid(BrandProblem.NOT_A_BRAND_FILE)
        val version = root.optInt(KEY_VERSION, 0)
        if (version > VERSION) return BrandFileResult.Invalid(BrandProblem.NEWER_VERSION)
        // A missing or non-numeric v reads as 0, which lands here as DAMAGED.
        if (version != VERSION) return BrandFileResult.Invalid(BrandProblem.DAMAGED)

        // The body travels as one base64 payload, bounded before it is decoded.
        val encoded = root.optString(KEY_PAYLOAD).takeIf { it.isNotEmpty() }
            ?: return BrandFileResult.Invalid(BrandProblem.DAMAGED)
        // This bound repeats the file-size cap because decode(root) can be called directly,
        // without the text-length check.
        if (encoded.length > MAX_FILE_CHARS) return BrandFileResult.Invalid(BrandProblem.FILE_TOO_LARGE)
        val payloadBytes = base64(encoded) ?: return BrandFileResult.Invalid(BrandProblem.DAMAGED)

        // The seal must have the expected size before the payload is parsed.
        val sealText = root.optString(KEY_SEAL)
        val seal = base64(sealText)
        // A missing seal gives an empty string, which base64 turns into null, so it is refused
        // here as SEAL.
        if (seal == null || seal.size != SEAL_BYTES) {
            return BrandFileResult.Invalid(BrandProblem.SEAL)
        }

        val body =
            parseRoot(payloadBytes.toString(Charsets.UTF_8))
                ?: return BrandFileResult.Invalid(BrandProblem.DAMAGED)
        val issuer = body.optString(KEY_ISSUER)
        // The issuer comes from inside the sealed payload, so the claim of who issued the brand is
        // itself covered by the seal.
        if (issuer.isBlank() || !AppAccess.brandSealValid(issuer, payloadBytes, seal)) {
            return BrandFileResult.Invalid(BrandProblem.SEAL)
        }

        val checked =
            validate(
                Branding(
                    name = body.optString(KEY_NAME),
                    tagline = body.optString(KEY_TAGLINE),
                    aboutFa = body.optString(KEY_ABOUT_FA),
                    aboutEn = body.optString(KEY_ABOUT_EN),
                    contactFa = body.optString(KEY_CONTACT_FA),
                    contactEn = body.optString(KEY_CONTACT_EN),
                ),
            )
        if (checked is Checked.Refused) return BrandFileResult.Invalid(checked.problem)
        // This cast cannot fail, because Refused has already returned.
        val authored = (checked as Checked.Ok).branding

        // The logo is optional; when present its text length is bounded before decoding, then the
        // decoded bytes must pass the same checks the writer applies.
        val logoText = body.optString(KEY_LOGO)
        val logo =
            if (logoText.isEmpty()) {
                null
            } else if (logoText.length > base64Length(MAX_LOGO_BYTES)) {
                return BrandFileResult.Invalid(BrandProblem.LOGO_TOO_HEAVY)
            } else {
                val bytes =
                    base64(logoText)
                        ?: return BrandFileResult.Invalid(BrandProblem.DAMAGED)
                logoProblem(bytes)?.let { return BrandFileResult.Invalid(it) }
                bytes
            }
        // A missing issuedAt reads as 0.
        val issuedAt = body.optLong(KEY_ISSUED_AT, 0)
        return BrandFileResult.Valid(SealedBrand(authored, logo, issuer, issuedAt, file))
    }

    /**
     * Is this logo one the file may carry? Returns the reason it is not, or `null` when it is:
     * too big ([BrandProblem.LOGO_TOO_HEAVY] — the [MAX_LOGO_BYTES] cap), not a PNG
     * ([BrandProblem.LOGO_NOT_PNG]), or an edge over 512 pixels ([BrandProblem.LOGO_TOO_LARGE]).
     *
     * Both [make] and [decode] use this check.
     */
    fun logoProblem(png: ByteArray): BrandProblem? {
        if (png.size > MAX_LOGO_BYTES) return BrandProblem.LOGO_TOO_HEAVY
        val size = pngSize(png) ?: return BrandProblem.LOGO_NOT_PNG
        val (width, height) = size
        // int32 is signed, so a width or height with the top bit set comes out negative and is
        // refused here.
        if (width <= 0 || height <= 0) return BrandProblem.LOGO_NOT_PNG
        if (maxOf(width, height) > 512) return BrandProblem.LOGO_TOO_LARGE
        return null
    }

    /**
     * Width and height from a PNG's IHDR chunk, or `null` if [bytes] does not start with
     * [PNG_SIGNATURE] followed by an IHDR chunk at byte twelve.
     */
    fun pngSize(bytes: ByteArray): Pair<Int, Int>? {
        // 24 bytes = 8 signature + 4 chunk length + 4 chunk type + 4 width + 4 height.
        if (bytes.size < PNG_HEADER_BYTES) return null
        if (!PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] }) return null
        // Only the chunk type at bytes 12–15 is checked; the chunk length at bytes 8–11 is not
        // read.
        if (String(bytes, 12, 4, Charsets.US_ASCII) != "IHDR") return null
        return int32(bytes, 16) to int32(bytes, 20)
    }

    /**
     * A safe file name for [name].
     *
     * Anything outside letters, digits, `-`, `_` and space becomes `_`, and the result always ends
     * in `.json`.
     */
    fun fileName(name: String): String {
        val safe =
            name
                .map { c -> if (c.isLetterOrDigit() || c == '-' || c == '_' || c == ' ') c else '_' }
                .joinToString("")
                .trim()
        // Trimming after the mapping means a name of only spaces gives "brand.json". For example,
        // "A/B" gives "A_B-brand.json".
        return if (safe.isEmpty()) "brand.json" else "$safe-brand.json"
    }

    private fun validate(branding: Branding): Checked =
        when (
            val checked =
                BrandingValidator.validate(
                    branding.name,
                    branding.tagline,
                    branding.aboutFa,
                    branding.aboutEn,
                    branding.contactFa,
                    branding.contactEn,
                )
        ) {
            is BrandingValidation.Invalid -> {
                // Every validator refusal is reported as TOO_LONG.
                Checked.Refused(BrandProblem.TOO_LONG)
            }

            is BrandingValidation.Valid -> {
                // The blank-name check uses the validator's returned branding, not the input.
                if (checked.branding.name.isBlank()) {
                    Checked.Refused(BrandProblem.NO_NAME)
                } else {
                    Checked.Ok(checked.branding)
                }
            }
        }

    private sealed interface Checked {
        class Ok(
            val branding: Branding,
        ) : Checked

        class Refused(
            val problem: BrandProblem,
        ) : Checked
    }

    /** The outer envelope's keys. */
    private const val KEY_FORMAT = "format"
    private const val KEY_VERSION = "v"
    private const val KEY_PAYLOAD = "payload"
    private const val KEY_SEAL = "seal"

    /** The inner payload's keys. */
    private const val KEY_NAME = "name"
    private const val KEY_TAGLINE = "tagline"
    private const val KEY_ABOUT_FA = "aboutFa"
    private const val KEY_ABOUT_EN = "aboutEn"
    private const val KEY_CONTACT_FA = "contactFa"
    private const val KEY_CONTACT_EN = "contactEn"
    private const val KEY_LOGO = "logo"
    private const val KEY_ICON = "icon"
    private const val KEY_ISSUER = "issuer"
    private const val KEY_ISSUED_AT = "issuedAt"

    /** The PNG header layout: signature plus the IHDR chunk's length, type, width and height. */
    private const val PNG_HEADER_BYTES = 24
    private const val IHDR_TYPE_AT = 12
    private const val IHDR_WIDTH_AT = 16

    /** The seal's size in bytes; any other size is refused. */
    private const val SEAL_BYTES = 32

    /** The length of the base64 text for [bytes] raw bytes. */
    private fun base64Length(bytes: Int): Int = ((bytes + 2) / 3) * 4

    /** Parse [text] as a JSON object, or `null` if it is not one — including a
     * `StackOverflowError` from deeply nested input. */
    fun parseRoot(text: String): JSONObject? =
        try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        } catch (e: RuntimeException) {
            null
        } catch (e: StackOverflowError) {
            null
        }

    /** Decode [text] as base64, or `null` if it is empty or not valid base64. */
    private fun base64(text: String): ByteArray? =
        try {
            // Empty text is mapped to null, so an absent field and a malformed one are treated the
            // same.
            if (text.isEmpty()) null else Base64.decode(text)
        } catch (e: IllegalArgumentException) {
            null
        }

    /**
     * Big-endian. For example, bytes 00 00 02 00 give 512.
     */
    private fun int32(
        bytes: ByteArray,
        at: Int,
    ): Int =
        ((bytes[at].toInt() and 0xFF) shl 24) or
            ((bytes[at + 1].toInt() and 0xFF) shl 16) or
            ((bytes[at + 2].toInt() and 0xFF) shl 8) or
            (bytes[at + 3].toInt() and 0xFF)
}
