package com.cynonex.modbusclient.ui

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.cynonex.modbusclient.PictureImport
import com.cynonex.modbusclient.ProjectImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.io.use

/**
 * Turns a picture picked by `content://` URI into a [ProjectImage].
 *
 * Decoding runs in two passes: bounds first, then a subsampled decode, then a downscale to the
 * target size with the EXIF orientation baked in, then re-encoding.
 *
 * A picture that cannot be read, will not decode, or does not fit in memory is **refused**
 * with an [Outcome.Refused] rather than thrown.
 */
object PictureLoader {

    /** Why a picture could not be brought in. */
    enum class Refusal { UNREADABLE, NOT_A_PICTURE, TOO_LARGE }

    /** Result of an attempted load. */
    sealed interface Outcome {
        class Loaded(val image: ProjectImage) : Outcome
        class Refused(val why: Refusal) : Outcome
    }

    /**
     * Reads, scales, bakes orientation, samples transparency, and re-encodes the picture at
     * [uri] into a [ProjectImage] carried under [id]. See [Outcome].
     */
    fun load(resolver: ContentResolver, uri: Uri, id: String): Outcome {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds pass returns no bitmap, only dimensions, so only a stream that cannot be
            // opened is refused here.
            val stream = resolver.openInputStream(uri) ?: return Outcome.Refused(Refusal.UNREADABLE)
            stream.use { BitmapFactory.decodeStream(it, null, bounds) }
            // A header the decoder cannot read leaves the dimensions unset at zero or below.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return Outcome.Refused(Refusal.NOT_A_PICTURE)
            }

            val decode = BitmapFactory.Options().apply {
                inSampleSize = PictureImport.sampleSize(bounds.outWidth, bounds.outHeight)
            }
            // The stream from the bounds pass has been read through and cannot be rewound, so the
            // picture is opened again for the pixel decode.
            val sampled = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decode)
            } ?: return Outcome.Refused(Refusal.NOT_A_PICTURE)

            // Kept nullable so the finally block can tell whether reshape returned a bitmap before
            // anything failed.
            var oriented: Bitmap? = null
            try {
                oriented = reshape(
                    sampled,
                    PictureImport.orientation(exifOrientation(resolver, uri)),
                )
                // Transparency is checked on the final pixels, after scaling and orientation,
                // since those are what get encoded.
                val output = PictureImport.encodingFor(transparent = isSeeThrough(oriented))
                val compressor = when (output.format) {
                    PictureImport.Format.PNG -> Bitmap.CompressFormat.PNG
                    PictureImport.Format.JPEG -> Bitmap.CompressFormat.JPEG
                }
                val out = ByteArrayOutputStream()
                // A false result or empty output means no usable picture, so it is refused rather
                // than stored as zero bytes.
                if (!oriented.compress(compressor, output.quality, out) || out.size() == 0) {
                    return Outcome.Refused(Refusal.NOT_A_PICTURE)
                }
                Outcome.Loaded(
                    ProjectImage(
                        id = id,
                        mimeType = output.format.mimeType,
                        bytes = out.toByteArray(),
                        widthPx = oriented.width,
                        heightPx = oriented.height,
                    ),
                )
            } finally {
                // Release the scaled copy (if one was made) and the decoded source exactly once.
                if (oriented != null && oriented !== sampled) oriented.recycle()
                sampled.recycle()
            }
        } catch (e: IOException) {
            Outcome.Refused(Refusal.UNREADABLE)
        } catch (e: SecurityException) {
            // Missing or lapsed read permission counts as unreadable.
            Outcome.Refused(Refusal.UNREADABLE)
        } catch (e: IllegalArgumentException) {
            Outcome.Refused(Refusal.NOT_A_PICTURE)
        } catch (e: OutOfMemoryError) {
            // Even the subsampled picture did not fit. Refuse plainly rather than crash.
            Outcome.Refused(Refusal.TOO_LARGE)
        }
    }

    /**
     * Decodes a carried picture down-sampled by [sample], holding roughly
     * `1 / sample²` of its pixels. Returns null if it cannot be decoded.
     */
    fun decode(image: ProjectImage, sample: Int): Bitmap? = try {
        // A sample of zero or below would mean nothing, so it is raised to 1, the full size.
        val options = BitmapFactory.Options().apply { inSampleSize = sample.coerceAtLeast(1) }
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size, options)
    } catch (e: OutOfMemoryError) {
        // Too large to decode: no bitmap.
        null
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────

    private fun exifOrientation(resolver: ContentResolver, uri: Uri): Int = try {
        // EXIF is read from its own fresh stream for the same reason the pixels were.
        resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } ?: ExifInterface.ORIENTATION_NORMAL
    } catch (e: IOException) {
        ExifInterface.ORIENTATION_NORMAL
    } catch (e: RuntimeException) {
        ExifInterface.ORIENTATION_NORMAL
    }

    /**
     * Returns a bitmap scaled to the target size and rotated/mirrored per the EXIF
     * orientation, ready to compress. The original is returned untouched when nothing changes
     * (already at the target size, upright orientation) so no needless extra buffer is allocated.
     * Any bitmap created here is freshly owned and the caller recycles it.
     */
    private fun reshape(source: Bitmap, orientation: PictureImport.Orientation): Bitmap {
        val target = PictureImport.targetSize(source.width, source.height)
        val unchanged = target.width == source.width && target.height == source.height &&
            orientation == PictureImport.Orientation.UPRIGHT
        if (unchanged) return source
        // Scaling goes first, in source coordinates, so target width and height are before
        // rotation: 4000×3000 scaled to 2000×1500, then turned 90°, comes out 1500×2000.
        val matrix = Matrix()
        matrix.setScale(
            target.width.toFloat() / source.width,
            target.height.toFloat() / source.height,
        )
        if (orientation.degrees != 0) matrix.postRotate(orientation.degrees.toFloat())
        // Mirroring follows the rotation, so the flip is across the already turned picture.
        if (orientation.mirrored) matrix.postScale(-1f, 1f)
        // Filtering smooths the downscale instead of dropping pixels.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Whether [bitmap] carries any see-through pixel. Walks alpha a row at a time to keep the
     * peak working set to a single scanline; a bitmap without alpha is answered without scanning.
     */
    private fun isSeeThrough(bitmap: Bitmap): Boolean {
        if (!bitmap.hasAlpha()) return false
        // One row buffer is reused: a 4000-pixel-wide picture needs 4000 ints rather than a
        // whole-image array.
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            if (PictureImport.hasTransparency(row)) return true
        }
        return false
    }
}
