package com.cynonex.modbusclient

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import androidx.core.graphics.drawable.toBitmap

/** Describes an activity's task in Recents with the brand's name and logo. */
object BrandTask {

    /**
     * Used both for the branded tile and for the app icon drawn below API 28.
     */
    private const val ICON_PX = 192

    /** What the task should say, and whether it shows a branded tile. */
    data class Card(val name: String?, val tile: Boolean)

    /**
     * The decision, pure: a generic build shows no name and no tile, an own brand shows a
     * tile only when it has a logo, and a sealed brand always shows one.
     */
    fun card(identity: BrandIdentity, logo: Boolean): Card = when (identity.source) {
        BrandSource.NONE -> Card(null, tile = false)
        BrandSource.OWN -> Card(identity.name, tile = logo)
        BrandSource.SEALED -> Card(identity.name, tile = true)
    }

    /** Describe this activity's task for Recents. */
    fun apply(activity: Activity) {
        try {
            val identity = BrandingStorage.identity(activity)

            // The logo is read only when a brand with a custom logo is set.
            val logo = if (identity.source != BrandSource.NONE && identity.customLogo)
                // If a custom logo is expected but none is stored, an own brand gets no tile.
                BrandingStorage.logo(activity) else null

            val card = card(identity, logo = logo != null)

            // A generic build falls back to the app's own label.
            val label = card.name ?: appLabel(activity)
            val accent = primaryColour(activity)

            activity.setTaskDescription(when {
                // A sealed brand without a logo still gets a tile, drawn as the name's first
                // letter.
                card.tile -> description(
                    label,
                    BrandShortcut.tile(identity.name, logo, ICON_PX),
                    accent,
                )

                // No tile: the app's own launcher icon beside the label.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                    ActivityManager.TaskDescription(label, R.mipmap.ic_launcher, accent)

                else -> description(label, appIcon(activity), accent)
            })
        } catch (_: RuntimeException) {
            // The task keeps the description it already had.
        } catch (_: OutOfMemoryError) {
            // A logo too large to draw; handled the same way.
        }
    }

    /**
     * The bitmap constructor is used for every branded tile, and for the app icon only below API
     * 28.
     */
    @Suppress("DEPRECATION")
    private fun description(
        label: String,
        icon: Bitmap,
        accent: Int,
    ): ActivityManager.TaskDescription =
        ActivityManager.TaskDescription(label, icon, accent)

    private fun appLabel(activity: Activity): String =
        activity.applicationInfo.loadLabel(activity.packageManager).toString()

    /** The app's own icon as a bitmap. */
    private fun appIcon(activity: Activity): Bitmap =
        activity.applicationInfo.loadIcon(activity.packageManager).toBitmap(ICON_PX, ICON_PX)

    /** The theme's opaque `colorPrimary`, or zero to let the system pick. */
    private fun primaryColour(activity: Activity): Int {
        val value = TypedValue()
        val resolved = activity.theme.resolveAttribute(android.R.attr.colorPrimary, value, true)
        if (!resolved) return 0
        // A colour attribute resolves to a literal, not a resource; anything else is not
        // a colour we know how to hand to the task.
        val isColour = value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT
        // A translucent primary colour is not passed on. Zero lets the system pick.
        if (!isColour || Color.alpha(value.data) != OPAQUE) return 0
        return value.data
    }

    private const val OPAQUE = 0xFF
}
