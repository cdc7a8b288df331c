package com.cynonex.modbusclient

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.cynonex.modbusclient.project.Project
import com.cynonex.modbusclient.project.ProjectRepository
import java.io.IOException

/**
 * Entry point for branding storage. The app uses this and never the concrete
 * store directly.
 */
object BrandingStorage {

    /**
     * Each call builds a new PreferencesBrandingStore, so every method here works on a store of
     * its own.
     */
    fun store(context: Context): BrandingStore = PreferencesBrandingStore(context)

    /** Which layer of the identity applies, if any. */
    fun source(context: Context): BrandSource =
        BrandingRules.source(AppAccess.licence(context), store(context))

    fun active(context: Context): Boolean = source(context) != BrandSource.NONE

    fun sealed(context: Context): SealedBrand? = store(context).sealed()

    /** What the app shows in place of its own identity. */
    fun identity(context: Context): BrandIdentity = BrandingRules.identity(
        AppAccess.licence(context),
        store(context),
        context.getString(R.string.app_name),
        context.getString(R.string.app_tagline),
    )

    /** The logo of whichever layer applies, decoded with bounded allocation. */
    fun logo(context: Context): Bitmap? {
        // One store serves both the source decision and the logo read, so the logo comes from the
        // same layer that the rules chose.
        val store = store(context)
        val png = when (BrandingRules.source(AppAccess.licence(context), store)) {
            BrandSource.SEALED -> store.sealed()?.logo
            BrandSource.OWN -> store.logo()
            BrandSource.NONE -> null
        } ?: return null
        // Stored bytes are decoded again on each call; bytes that cannot be decoded give null, not
        // an exception.
        return decodeLogo(png)
    }

    /** Which text is shown for a page, falling back to the bundled default document. */
    fun document(
        context: Context,
        page: BrandPage,
        language: BrandLanguage,
        defaultText: String,
    ): ShownDocument = BrandingRules.document(
        AppAccess.licence(context),
        store(context),
        page,
        language,
        defaultText,
    ) { shownLanguage ->
        DefaultDocuments.read(context, page.stem, shownLanguage.suffix, true)
    }

    /** Decode a brand file and confirm that its logo can be drawn. */
    fun inspect(text: String): BrandFileResult = confirmDrawable(BrandFile.decode(text))

    /** The brand a project holds, if any, with its logo checked. */
    fun held(project: Project): BrandFileResult? {
        // Null means the project holds no brand at all. That is kept apart from an invalid brand,
        // which still goes through the logo check.
        val held = BrandingRules.held(project) ?: return null
        return confirmDrawable(held)
    }

    /** A brand whose logo cannot be decoded is rejected as [BrandProblem.LOGO_NOT_PNG]. */
    private fun confirmDrawable(input: BrandFileResult): BrandFileResult {
        // Invalid results pass through unchanged, and a valid result with no brand or no logo is
        // accepted as it is.
        if (input !is BrandFileResult.Valid) return input
        val logo = input.brand?.logo ?: return input
        // A brand file that is otherwise well formed is still rejected when its logo bytes do not
        // decode.
        if (decodeLogo(logo) == null) return BrandFileResult.Invalid(BrandProblem.LOGO_NOT_PNG)
        return input
    }

    /** Seal a brand and refresh the launcher shortcut when it is accepted. */
    @Throws(IOException::class)
    fun install(context: Context, brand: SealedBrand): Boolean {
        // The shortcut is refreshed only after the rules accept the brand. A rejection or an
        // IOException leaves it untouched.
        if (!BrandingRules.install(AppAccess.licence(context), store(context), brand)) return false
        BrandShortcut.refresh(context)
        return true
    }

    fun remove(context: Context): Boolean {
        // The shortcut is disabled only when the restore succeeds.
        if (!BrandingRules.restore(AppAccess.licence(context), store(context))) return false
        BrandShortcut.disable(context)
        return true
    }

    /** Route a carried brand file by the current licence. */
    fun brandFile(context: Context, text: String): LoneBrandFile =
        BrandingRules.brandFile(AppAccess.licence(context), store(context), inspect(text))

    /** Weigh a project's brand before importing it. */
    fun importing(context: Context, project: Project): ImportedBrand =
        BrandingRules.importing(AppAccess.licence(context), store(context), held(project))

    /**
     * Weigh what opening a project would do. The project is reloaded from the
     * repository only when the rules ask for it; running out of memory yields null.
     */
    fun opening(context: Context, repository: ProjectRepository, project: Project): OpeningBrand =
        BrandingRules.openingProject(
            AppAccess.licence(context),
            store(context),
            project,
            { try { repository.load(project.id) } catch (_: OutOfMemoryError) { null } },
            ::held,
        )

    /** Use a project's brand and refresh the launcher shortcut when it is accepted. */
    @Throws(IOException::class)
    fun takeFirst(context: Context, brand: SealedBrand): Boolean {
        if (!BrandingRules.takeFirst(AppAccess.licence(context), store(context), brand)) return false
        BrandShortcut.refresh(context)
        return true
    }

    /** Use a project's brand while opening it, refreshing the shortcut when accepted. */
    @Throws(IOException::class)
    fun takeFirstOpening(context: Context, brand: SealedBrand): Boolean {
        if (!BrandingRules.takeFirstOpening(AppAccess.licence(context), store(context), brand)) return false
        BrandShortcut.refresh(context)
        return true
    }

    /** Whether the launcher shortcut may be rebranded. */
    fun claimShortcut(context: Context): Boolean =
        BrandingRules.claimShortcut(AppAccess.licence(context), store(context))

    /** Clear the legacy brand guard kept in the store's directory. */
    fun forgetGuard(context: Context) {
        LegacyBrandGuard.forget(PreferencesBrandingStore.directory(context))
    }

    /** This copy's identity as a brand file, stamped with the device id and the current time;
     *  null when there is nothing to export. */
    fun exportFile(context: Context): BrandFileResult? = BrandingRules.exportFile(
        AppAccess.licence(context),
        store(context),
        AppAccess.deviceId(context),
        System.currentTimeMillis(),
    )

    /** The exported file's text, or null when there is nothing to export. */
    fun exportText(context: Context): String? = (exportFile(context) as? BrandFileResult.Valid)?.brand?.file

    /** Whether sharing a project can carry a brand, and which one. */
    fun exportOffer(context: Context, project: Project): ExportOffer =
        BrandingRules.exportOffer(project, active(context))

    /** Decode a PNG logo; null when it is empty, larger than 1 MiB or cannot be decoded. */
    fun decodeLogo(png: ByteArray): Bitmap? {
        // 1048576 is 1024 × 1024 bytes. Empty or larger input is refused before any decoding is
        // attempted.
        if (png.isEmpty() || png.size > 1048576) return null
        return try {
            // Read only the dimensions first, so an oversized picture is never allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
            // outHeight.
            BitmapFactory.decodeByteArray(png, 0, png.size, bounds)
            // Unreadable headers leave the dimensions non-positive, so the data is treated as not
            // a picture.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            BitmapFactory.decodeByteArray(
                png,
                0,
                png.size,
                BitmapFactory.Options().apply {
                    // For example, an inSampleSize of 2 decodes a 4000×3000 picture at 2000×1500,
                    // which bounds the allocation.
                    inSampleSize = BrandingRules.sampleSize(bounds.outWidth, bounds.outHeight)
                },
            )
        } catch (_: OutOfMemoryError) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }
}
