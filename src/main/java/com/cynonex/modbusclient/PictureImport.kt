package com.cynonex.modbusclient

import kotlin.math.max
import kotlin.math.min

/**
 * The pure arithmetic behind importing a picture: decode sampling, target
 * size, transparency, output encoding, format sniffing and EXIF
 * orientation. Nothing here touches `android.graphics` or the file system.
 */
internal object PictureImport {

    private const val EXIF_FLIP_HORIZONTAL = 2

    private const val EXIF_FLIP_VERTICAL = 4

    private const val EXIF_ROTATE_180 = 3

    private const val EXIF_ROTATE_270 = 8

    private const val EXIF_ROTATE_90 = 6

    private const val EXIF_TRANSPOSE = 5

    private const val EXIF_TRANSVERSE = 7

    // Alpha byte of a fully opaque ARGB pixel.
    private const val OPAQUE = 255

    /** Longest side of the stored picture, in pixels. */
    const val MAX_SIDE_PX = 1280

    /** The JPEG quality a source is re-saved under. */
    const val JPEG_QUALITY = 85

    /** The leading bytes of a PNG file. */
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47,
    )

    /**
     * The largest power-of-two decode sample that still leaves the longest
     * side at least [maxSide] px.
     *
     * Halving stops *before* the longest side would fall below [maxSide];
     * the decoded bitmap can therefore still be larger than the target, and
     * [targetSize] finishes the job.
     */
    fun sampleSize(width: Int, height: Int, maxSide: Int = MAX_SIDE_PX): Int {
        val longest = max(width, height)
        if (longest <= 0 || maxSide <= 0) return 1
        var sample = 1
        // Integer division: 4000 px longest and maxSide 1280 give 2000 ≥ 1280, so sample 2; 1000 <
        // 1280 stops there. A longest side below 2 × maxSide keeps sample 1.
        while (longest / (sample * 2) >= maxSide) sample *= 2
        return sample
    }

    /**
     * Fits [width] x [height] inside a [maxSide] square, keeping the
     * aspect ratio and never enlarging.
     *
     * The shrunk side rounds to the **nearest** pixel and stays within
     * `1..maxSide`. Non-positive sides are raised to 1.
     */
    fun targetSize(width: Int, height: Int, maxSide: Int = MAX_SIDE_PX): Size {
        if (width <= 0 || height <= 0) return Size(width.coerceAtLeast(1), height.coerceAtLeast(1))
        val longest = max(width, height)
        if (longest <= maxSide) return Size(width, height)
        return if (width >= height) {
            Size(maxSide, shrinkSide(maxSide, longest, height))
        } else {
            Size(shrinkSide(maxSide, longest, width), maxSide)
        }
    }

    private fun shrinkSide(maxSide: Int, longest: Int, side: Int): Int =
        ((side.toLong() * maxSide + longest / 2) / longest).toInt().coerceIn(1, maxSide)

    /**
     * Whether any of the ARGB pixels in `[from, until)` is less than
     * fully opaque — the test for choosing PNG over JPEG.
     *
     * `pixels[i] ushr 24` is the alpha byte; `ushr`, not `shr`, so a
     * fully opaque pixel (alpha `0xFF`, negative as an [Int]) reads as
     * `255` rather than as `-1`.
     *
     * Returns as soon as the first non-opaque pixel is found.
     */
    fun hasTransparency(pixels: IntArray, from: Int = 0, until: Int = pixels.size): Boolean {
        // An empty range returns false. Bounds are not checked here, so a range outside pixels
        // throws.
        for (i in from until until) {
            if ((pixels[i] ushr 24) != OPAQUE) return true
        }
        return false
    }

    /**
     * The encoding a decoded source is re-saved under: lossless PNG when
     * it has transparency, JPEG at [JPEG_QUALITY] otherwise.
     */
    fun encodingFor(transparent: Boolean): Encoding =
        if (transparent) Encoding(Format.PNG, 100)
        else Encoding(Format.JPEG, JPEG_QUALITY)

    /**
     * Identifies the format of [bytes] by its magic bytes, or `null` when
     * it is neither PNG nor JPEG.
     */
    fun formatOf(bytes: ByteArray): Format? = when {
        // PNG is tested first, on the leading four signature bytes only. Input shorter than a
        // signature falls through to null.
        bytes.size >= PNG_SIGNATURE.size &&
            PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] } -> Format.PNG
        // The JPEG start-of-image marker is FF D8.
        bytes.size >= 2 &&
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> Format.JPEG
        else -> null
    }

    /** Maps an EXIF orientation value to rotate-then-mirror. */
    fun orientation(exifOrientation: Int): Orientation = when (exifOrientation) {
        // Rotation comes before the mirror; with 90 or 270 degrees, mirroring first would give the
        // other diagonal, so 5 and 7 would swap.
        EXIF_FLIP_HORIZONTAL -> Orientation(0, true)
        EXIF_ROTATE_180 -> Orientation(180, false)
        EXIF_FLIP_VERTICAL -> Orientation(180, true)
        EXIF_TRANSPOSE -> Orientation(90, true)
        EXIF_ROTATE_90 -> Orientation(90, false)
        EXIF_TRANSVERSE -> Orientation(270, true)
        EXIF_ROTATE_270 -> Orientation(270, false)

        // Undefined, normal, and anything stranger: untouched.
        else -> Orientation.UPRIGHT
    }

    /**
     * How a frame is altered: a rotation by [degrees], then a mirror when
     * [mirrored] is set.
     */
    data class Orientation(val degrees: Int, val mirrored: Boolean) {
        /**
         * Only the 90 and 270 degree turns swap width and height.
         */
        val swapsSides: Boolean get() = degrees % 180 != 0

        companion object {
            val UPRIGHT = Orientation(0, false)
        }
    }

    /** An output format with its MIME type and display label. */
    enum class Format(
        val mimeType: String,
        val label: String,
    ) {
        JPEG("image/jpeg", "JPEG"),
        PNG("image/png", "PNG"),
        ;

        companion object {
            /**
             * Exact, case-sensitive match; any other type gives null.
             */
            fun fromMimeType(mimeType: String): Format? =
                entries.firstOrNull { it.mimeType == mimeType }
        }
    }

    data class Size(val width: Int, val height: Int)

    data class Encoding(
        val format: Format,
        val quality: Int,
    )

    /**
     * The largest power-of-two decode sample for showing an image in a
     * [boxW] x [boxH] box: at most the larger image-to-box ratio for
     * [ImageFit.FIT], at most the smaller one for [ImageFit.FILL] and
     * [ImageFit.STRETCH]. Returns 1 when any size is non-positive.
     */
    fun displaySample(
        imageW: Int,
        imageH: Int,
        boxW: Int,
        boxH: Int,
        fit: ImageFit,
    ): Int {
        if (imageW <= 0 || imageH <= 0 || boxW <= 0 || boxH <= 0) return 1
        val ratioX = imageW.toDouble() / boxW
        val ratioY = imageH.toDouble() / boxH
        val limit = when (fit) {
            ImageFit.FIT -> max(ratioX, ratioY)
            ImageFit.FILL, ImageFit.STRETCH -> min(ratioX, ratioY)
        }
        var sample = 1
        /**
         * The comparison is on doubles, so the sample never exceeds the ratio. Image 4000 x 3000
         * in a 1000 x 1000 box: FIT's limit 4 gives 4, FILL's limit 3 gives 2.
         */
        while (sample * 2 <= limit) sample *= 2
        return sample
    }
}
