package com.cynonex.modbusclient.ui

import android.graphics.Bitmap
import android.util.LruCache
import com.cynonex.modbusclient.ProjectImage

/**
 * Decoded project pictures, keyed by picture and sample size, so a page that is drawn again does
 * not decode its pictures again. Decoding is [PictureLoader.decode]'s.
 */
class PictureCache {

    /** Sized by the bitmaps' bytes, so a few large pictures cannot hold the whole heap. */
    private val bitmaps = object : LruCache<String, Bitmap>(MAX_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** [image] decoded at [sample], or null when it does not decode. */
    fun bitmapFor(image: ProjectImage, sample: Int): Bitmap? {
        // The byte count is in the key, so a picture replaced under the same id decodes afresh.
        val key = "${image.id}/${image.bytes.size}/$sample"
        bitmaps.get(key)?.let { return it }
        return PictureLoader.decode(image, sample)?.also { bitmaps.put(key, it) }
    }

    private companion object {
        /** Room for decoded pictures. */
        const val MAX_BYTES = 16 * 1024 * 1024
    }
}
