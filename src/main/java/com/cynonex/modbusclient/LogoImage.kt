package com.cynonex.modbusclient

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Turning a picked logo into the PNG bytes that are kept in its place.
 *
 * The image is decoded at a reduced sample size, scaled to the size
 * [BrandingRules] gives for it, and serialised as PNG.
 */
object LogoImage {

    /** PNG ignores it; named so that nobody wonders which lever was meant. */
    private const val PNG_QUALITY = 100

    /**
     * The PNG bytes of the logo at [uri], or null when the stream cannot be
     * opened, the image will not decode, or decoding runs out of memory.
     */
    fun fromUri(resolver: ContentResolver, uri: Uri): ByteArray? {
        // This pass reads only the dimensions and allocates no pixels, so the sample size can be
        // chosen before the full decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds pass uses up this stream, so the real decode opens a fresh one.
        val opened = resolver.openInputStream(uri) ?: return null
        opened.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A non-positive size means the header could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val source = BitmapFactory.Options().apply {
            // A sample size of N keeps every Nth pixel. For example, 2 halves each side and
            // quarters the memory.
            inSampleSize = BrandingRules.sampleSize(bounds.outWidth, bounds.outHeight)
        }
        // An image too large to decode even when sampled is treated as unreadable.
        val decoded = try {
            // If the stream cannot be reopened, the result is null and falls through to the null
            // return.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, source) }
        } catch (_: OutOfMemoryError) {
            null
        } ?: return null

        val size = BrandingRules.logoSize(decoded.width, decoded.height)
        // When the size already matches, the scaling step is skipped and no second bitmap is made.
        val bitmap = if (size.first == decoded.width && size.second == decoded.height) decoded else {
            Bitmap.createScaledBitmap(decoded, size.first, size.second, true)
        }

        val png = ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, it)
            it.toByteArray()
        }
        return png
    }
}
