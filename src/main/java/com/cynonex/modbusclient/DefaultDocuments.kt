/*
 * Builds asset paths for bundled text documents and reads them as strings.
 */
package com.cynonex.modbusclient

import android.content.Context

object DefaultDocuments {

    private const val GUIDE = "guide"

    fun path(stem: String, suffix: String, neutral: Boolean): String {
        // The guide ignores neutral, so path("guide", "en", true) gives "docs/guide.en.txt".
        val dir = if (neutral && stem != GUIDE) "docs/neutral/" else "docs/"
        return dir + stem + "." + suffix + ".txt"
    }

    fun read(context: Context, stem: String, suffix: String, neutral: Boolean): String =
        context.assets.open(path(stem, suffix, neutral)).bufferedReader().use { it.readText() }
}
