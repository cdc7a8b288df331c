/*
 * Keeps the text fields, a logo and a brand file in app-private storage. write() rebuilds the text
 * preferences from scratch, so a field saved empty is removed rather than kept. The logo and the
 * brand file are both stored through replace(). sealed() decodes the brand file and caches the
 * result, keyed on path, length and modification time, so repeated calls skip decoding until the
 * file changes; writeSealed() drops that cache.
 */
package com.cynonex.modbusclient

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException

/**
 * Stores branding in app-private preferences.
 *
 * The name, tagline and blurbs are plain preferences; the logo is a PNG in private storage;
 * and the shortcut flag lives in a separate preferences file, so write() cannot clear it.
 */
class PreferencesBrandingStore(context: Context) : BrandingStore {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Deliberately outside PREFS: write() clears that whole file.
    private val state = app.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
    /**
     * The logo and the brand file share the folder that directory() returns.
     */
    private val logoFile = File(File(app.filesDir, DIR), LOGO)
    private val sealedFile = File(File(app.filesDir, DIR), SEALED)

    override fun read() = Branding(
        name = prefs.getString(KEY_NAME, null).orEmpty(),
        tagline = prefs.getString(KEY_TAGLINE, null).orEmpty(),
        aboutFa = prefs.getString(KEY_ABOUT_FA, null).orEmpty(),
        aboutEn = prefs.getString(KEY_ABOUT_EN, null).orEmpty(),
        contactFa = prefs.getString(KEY_CONTACT_FA, null).orEmpty(),
        contactEn = prefs.getString(KEY_CONTACT_EN, null).orEmpty(),
    )

    override fun write(branding: Branding) {
        // This apply is Kotlin's scope function; the trailing apply() commits asynchronously, and
        // the editor's clear() takes effect before the puts in that same commit.
        prefs.edit().clear().apply {
            put(KEY_NAME, branding.name)
            put(KEY_TAGLINE, branding.tagline)
            put(KEY_ABOUT_FA, branding.aboutFa)
            put(KEY_ABOUT_EN, branding.aboutEn)
            put(KEY_CONTACT_FA, branding.contactFa)
            put(KEY_CONTACT_EN, branding.contactEn)
        }.apply()
    }

    /**
     * Empty values are skipped, and read() turns the missing key back into "", so an empty field
     * round-trips unchanged.
     */
    private fun SharedPreferences.Editor.put(key: String, value: String) {
        if (value.isNotEmpty()) putString(key, value)
    }

    override fun hasLogo() = logoFile.isFile

    /**
     * Null both when no logo exists and when reading it throws IOException.
     */
    override fun logo(): ByteArray? =
        if (logoFile.isFile) {
            try {
                logoFile.readBytes()
            } catch (e: IOException) {
                null
            }
        } else {
            null
        }

    override fun writeLogo(png: ByteArray?) {
        if (png == null) {
            // The delete result is ignored, so clearing a logo that is already absent is harmless.
            logoFile.delete()
            return
        }
        replace(logoFile, png, "could not store the logo")
    }

    override fun sealed(): SealedBrand? {
        if (!sealedFile.isFile) return null
        val length = sealedFile.length()
        val stamp = sealedFile.lastModified()
        // A hit needs the same path, length and timestamp; a cached null, from an invalid or
        // oversized file, is returned the same way.
        cache?.let {
            if (it.path == sealedFile.path && it.length == length && it.stamp == stamp) return it.brand
        }
        // Files past this size are not read as brand files.
        val brand = if (length > MAX_BYTES_PER_CHAR * 4 * 1024 * 1024) {
            null
        } else {
            try {
                // Any decode result other than Valid yields null.
                BrandFile.decode(sealedFile.readText())
                    .let { it as? BrandFileResult.Valid }?.brand
            } catch (e: IOException) {
                // Returning here skips the cache, so the next call retries the read.
                return null
            }
        }
        cache = Verified(sealedFile.path, length, stamp, brand)
        return brand
    }

    override fun writeSealed(file: String?) {
        // Cleared first, so the next sealed() decodes the new file.
        cache = null
        if (file == null) {
            sealedFile.delete()
            return
        }
        replace(sealedFile, file.toByteArray(Charsets.UTF_8), "could not store the brand file")
    }

    override fun shortcutDue() = state.getBoolean(KEY_SHORTCUT_DUE, false)

    override fun writeShortcutDue(due: Boolean) {
        state.edit().apply {
            // Storing false removes the key, and shortcutDue() then reads its default of false.
            if (due) putBoolean(KEY_SHORTCUT_DUE, true) else remove(KEY_SHORTCUT_DUE)
        }.apply()
    }

    // Write to a temporary file, then rename it over the target, so a partial write never
    // replaces the file.
    private fun replace(target: File, bytes: ByteArray, failure: String) {
        target.parentFile?.mkdirs()
        // The temporary file sits beside the target, so the rename stays within one folder.
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeBytes(bytes)
        if (!temp.renameTo(target)) {
            // If the first rename fails, the target is deleted and the rename is tried once more;
            // between those steps no target file exists.
            target.delete()
            if (!temp.renameTo(target)) throw IOException(failure)
        }
    }

    private class Verified(val path: String, val length: Long, val stamp: Long, val brand: SealedBrand?)

    companion object {
        private const val PREFS = "tika_branding"
        private const val STATE_PREFS = "tika_branding_state"
        private const val DIR = "branding"
        private const val LOGO = "logo.png"
        private const val SEALED = "sealed.json"
        private const val KEY_NAME = "name"
        private const val KEY_TAGLINE = "tagline"
        private const val KEY_ABOUT_FA = "about_fa"
        private const val KEY_ABOUT_EN = "about_en"
        private const val KEY_CONTACT_FA = "contact_fa"
        private const val KEY_CONTACT_EN = "contact_en"
        private const val KEY_SHORTCUT_DUE = "shortcut_due"
        private const val MAX_BYTES_PER_CHAR = 4L

        /**
         * Held in the companion object, so every store instance in the process shares one cache.
         */
        @Volatile private var cache: Verified? = null

        /** Where branding files live. */
        fun directory(context: Context) = File(context.applicationContext.filesDir, DIR)
    }
}
