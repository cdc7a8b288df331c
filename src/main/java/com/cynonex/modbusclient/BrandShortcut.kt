package com.cynonex.modbusclient

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import kotlin.math.hypot

/**
 * The home-screen launcher shortcut for a branded build.
 *
 * It carries the brand's logo and chosen name, and opens the app through the gate
 * activity.
 */
object BrandShortcut {

    /**
     * Requests, updates and disabling all find the shortcut by this ID, so changing it leaves
     * already-pinned shortcuts out of reach.
     */
    const val ID = "brand"

    /** Carried on the intent so the launch can be told apart as coming from the shortcut. */
    private const val EXTRA_BRAND_SHORTCUT = "brand_shortcut"

    /** The activity the shortcut opens. */
    private const val GATE = "com.cynonex.modbusclient.GateActivity"

    /** The longest short label kept as it is; longer ones are trimmed. */
    const val SHORT_LABEL_MAX = 10

    /** An adaptive launcher icon is 108 dp; this is 108 dp at 4x density. */
    private const val ICON_PX = 432

    /** A legacy icon is no larger than this. */
    private const val LEGACY_MAX_PX = 288

    /** Used where the largest launcher icon cannot be queried. */
    private const val LEGACY_FALLBACK_PX = 192

    /** The central 66 dp safe zone of an adaptive icon, as a fraction of its 108 dp canvas. */
    private const val SAFE_ZONE = 66f / 108f

    /** Ink drawn on the white tile behind a letter. */
    private const val LETTER_INK = 0xFF37474F.toInt()

    fun supported(context: Context) = ShortcutManagerCompat.isRequestPinShortcutSupported(context)

    /**
     * Ask the launcher to pin the shortcut. Returns `false` when nothing was offered — on a
     * launcher that cannot pin, with no branding set, or after an OS refusal.
     */
    fun request(context: Context): Boolean {
        if (!supported(context)) return false
        val info = info(context) ?: return false
        // An earlier disabled copy with this ID is enabled and updated first, so the pin offer
        // carries the current label and icon.
        refresh(context, info)
        // An exception from the OS counts as a refusal and yields false.
        return runCatching { ShortcutManagerCompat.requestPinShortcut(context, info, null) }
            .getOrDefault(false)
    }

    /**
     * Bring an already-pinned shortcut into line with the current branding, or disable it
     * when there is no branding.
     */
    fun refresh(context: Context) {
        val info = info(context)
        // With no brand set, a pinned shortcut is disabled rather than left with stale branding.
        if (info == null) disable(context) else refresh(context, info)
    }

    // Failures are ignored: the shortcut may never have been pinned.
    private fun refresh(context: Context, info: ShortcutInfoCompat) {
        runCatching { ShortcutManagerCompat.enableShortcuts(context, listOf(info)) }
        runCatching { ShortcutManagerCompat.updateShortcuts(context, listOf(info)) }
    }

    /** Disable the shortcut, with a message the launcher shows when it is tapped. */
    fun disable(context: Context) {
        runCatching {
            ShortcutManagerCompat.disableShortcuts(
                context,
                listOf(ID),
                context.getString(R.string.brand_shortcut_disabled),
            )
        }
    }

    /** The label a shortcut carries, trimmed with an ellipsis when it is too long. */
    fun shortLabel(name: String): String =
        if (name.length <= SHORT_LABEL_MAX) name
        else name.take(SHORT_LABEL_MAX - 1).trimEnd() + "…"

    // ---- the icon ----------------------------------------------------------------------

    /**
     * How large to draw the shortcut's icon. On and above API 26 an adaptive icon is 108 dp,
     * whatever the screen. A legacy icon is the launcher's large icon size, capped, or a
     * fallback when that size is unknown.
     */
    fun iconPx(sdk: Int, launcherIconPx: Int): Int =
        when {
            sdk >= Build.VERSION_CODES.O -> ICON_PX
            // For example, 384 becomes 288, 144 stays 144, and 0 falls to 192. From API 26 on it
            // is always 432.
            launcherIconPx > 0 -> launcherIconPx.coerceAtMost(LEGACY_MAX_PX)
            else -> LEGACY_FALLBACK_PX
        }

    private fun info(context: Context): ShortcutInfoCompat? {
        val identity = BrandingStorage.identity(context)
        // A build with no brand gets no shortcut, and callers treat null as "disable" or "not
        // offered".
        if (identity.source == BrandSource.NONE) return null
        val logo = if (identity.customLogo) BrandingStorage.logo(context) else null
        val sdk = Build.VERSION.SDK_INT
        // Only legacy icons use the launcher's size, so the activity manager is queried only below
        // API 26.
        val icon = if (sdk >= Build.VERSION_CODES.O) null
            else context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val bitmap = tile(identity.name, logo, iconPx(sdk, icon?.launcherLargeIconSize ?: 0))
        val iconCompat = if (sdk >= Build.VERSION_CODES.O)
            // An adaptive bitmap is masked by the launcher, and only its central safe zone is sure
            // to show.
            IconCompat.createWithAdaptiveBitmap(bitmap)
        else IconCompat.createWithBitmap(bitmap)

        // Opens the gate activity directly, marked so the launch shows it came from here.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(context.packageName, GATE))
            .putExtra(EXTRA_BRAND_SHORTCUT, true)

        return ShortcutInfoCompat.Builder(context, ID)
            .setShortLabel(shortLabel(identity.name))
            .setLongLabel(identity.name)
            .setIcon(iconCompat)
            .setIntent(intent)
            .build()
    }

    /**
     * The bitmap the shortcut carries: the logo when there is one, otherwise the first
     * letter of the name in bold on a white tile.
     */
    fun tile(name: String, logo: Bitmap?, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The whole canvas is white, so the area outside the safe zone and any transparent part of
        // the logo show white.
        canvas.drawColor(Color.WHITE)

        // The logo's diagonal is fitted to the safe zone, so no mask trims its corners.
        val inset = size * SAFE_ZONE

        // A logo with zero width or height is drawn as the letter instead.
        if (logo != null && logo.width > 0 && logo.height > 0) {
            val half = hypot(logo.width.toFloat(), logo.height.toFloat()) / 2f
            // At 432 px the safe zone is 264 px across. A 300×400 logo has a 500 px diagonal, so
            // the scale is 132/250 = 0.528 and it is drawn at 158.4×211.2. Small logos are scaled
            // up the same way.
            val scale = (size * SAFE_ZONE / 2f) / half
            val w = logo.width * scale
            val h = logo.height * scale
            val left = (size - w) / 2f
            val top = (size - h) / 2f
            canvas.drawBitmap(
                logo,
                null,
                RectF(left, top, left + w, top + h),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
        } else {
            val letter = name.trim()
            if (letter.isNotEmpty()) {
                // The first code point is taken whole, so a letter outside the BMP is not split.
                // Uppercasing can yield more than one character.
                val text = String(Character.toChars(letter.codePointAt(0))).uppercase()
                val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = LETTER_INK
                    textAlign = Paint.Align.CENTER
                    // At 432 px this is 264 × 0.6 = 158.4 px.
                    textSize = inset * 0.6f
                    typeface = Typeface.DEFAULT_BOLD
                }
                // Vertically centred on the glyph's ascent and descent rather than the baseline.
                val y = size / 2f - (ink.descent() + ink.ascent()) / 2f
                canvas.drawText(text, size / 2f, y, ink)
            }
        }
        return bitmap
    }
}
