package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project
import java.io.IOException

/**
 * The branding decisions, apart from Android: which brand applies under a licence, what the app
 * shows in its place, and what may be installed, saved, restored and exported. [BrandingStorage]
 * is the Android wrapper that hands these rules the licence and the store.
 *
 * Branding needs a licence that manages it ([Licence.managesBranding]); without one nothing
 * branded shows and every write is refused.
 *
 * A sealed brand (from a brand file or a project) wins over the device's own branding; saving the
 * editor's form turns what it shows into the device's own branding.
 */
object BrandingRules {

    /** The `# ` line that titles a document. */
    private const val TITLE = "# "

    /**
     * The power-of-two sample size that decodes a [width] × [height] picture no smaller than the
     * logo's edge, so the allocation stays bounded and the fit still has pixels to spare.
     */
    fun sampleSize(width: Int, height: Int): Int {
        val edge = maxOf(width, height)
        var sample = 1
        while (edge / (sample * 2) >= Branding.MAX_LOGO_PX) sample *= 2
        return sample
    }

    /** [width] × [height] fitted within [Branding.MAX_LOGO_PX], keeping the aspect; never enlarged. */
    fun logoSize(width: Int, height: Int): Pair<Int, Int> {
        val edge = maxOf(width, height)
        if (edge <= Branding.MAX_LOGO_PX) return width to height
        val scale = Branding.MAX_LOGO_PX.toDouble() / edge
        // Each side keeps at least one pixel, so a very thin picture still encodes.
        return maxOf(1, Math.round(width * scale).toInt()) to maxOf(1, Math.round(height * scale).toInt())
    }

    /** Whether branding applies at all under [licence]. */
    fun applies(licence: Licence): Boolean = licence.managesBranding

    /** Which layer of the identity applies. */
    fun source(licence: Licence, store: BrandingStore): BrandSource = when {
        !applies(licence) -> BrandSource.NONE
        store.sealed() != null -> BrandSource.SEALED
        !store.read().isBlank || store.hasLogo() -> BrandSource.OWN
        else -> BrandSource.NONE
    }

    /** What the app shows in place of its own [name] and [tagline]. */
    fun identity(licence: Licence, store: BrandingStore, name: String, tagline: String): BrandIdentity =
        when (source(licence, store)) {
            BrandSource.SEALED -> {
                val sealed = checkNotNull(store.sealed())
                BrandIdentity(
                    sealed.branding.name, sealed.branding.tagline,
                    customLogo = sealed.logo != null, source = BrandSource.SEALED,
                )
            }
            BrandSource.OWN -> {
                val own = store.read()
                // A brand without a name keeps the app's name, and its tagline with it when it has
                // none of its own.
                BrandIdentity(
                    name = own.name.ifBlank { name },
                    tagline = if (own.name.isBlank()) own.tagline.ifBlank { tagline } else own.tagline,
                    customLogo = store.hasLogo(),
                    source = BrandSource.OWN,
                )
            }
            BrandSource.NONE -> BrandIdentity(name, tagline, customLogo = false)
        }

    /**
     * The text shown for [page] in [language]: the brand's own where it has one, in the other
     * language when only that one is written, else [defaultText]. A brand text without a title
     * gets the title of the neutral default document in the language it is shown in, read through
     * [read].
     */
    fun document(
        licence: Licence,
        store: BrandingStore,
        page: BrandPage,
        language: BrandLanguage,
        defaultText: String,
        read: (BrandLanguage) -> String,
    ): ShownDocument {
        val branding = when (source(licence, store)) {
            BrandSource.SEALED -> checkNotNull(store.sealed()).branding
            BrandSource.OWN -> store.read()
            BrandSource.NONE -> return ShownDocument(defaultText, language)
        }
        val asked = branding.document(page, language)
        val other = branding.document(page, language.other())
        val (text, shown) = when {
            asked.isNotBlank() -> asked to language
            other.isNotBlank() -> other to language.other()
            else -> return ShownDocument(defaultText, language)
        }
        if (titleOf(text) != null) return ShownDocument(text, shown)
        val title = titleOf(read(shown)) ?: return ShownDocument(text, shown)
        return ShownDocument("$TITLE$title\n\n$text", shown)
    }

    /** The title of a document's text: its first `# ` line, or null when it has none. */
    fun titleOf(raw: String): String? =
        raw.lineSequence().map { it.trim() }.firstOrNull { it.startsWith(TITLE) }?.removePrefix(TITLE)

    /** The brand [project] carries, read as a brand file, or null when it carries none. */
    fun held(project: Project): BrandFileResult? = project.carriedBrand?.let(BrandFile::decode)

    /** Install [brand] over whatever is in place. */
    @Throws(IOException::class)
    fun install(licence: Licence, store: BrandingStore, brand: SealedBrand): Boolean {
        if (!applies(licence)) return false
        store.writeSealed(brand.file)
        return true
    }

    /** Take [brand] as the first branding; false when a brand is already in place. */
    @Throws(IOException::class)
    fun takeFirst(licence: Licence, store: BrandingStore, brand: SealedBrand): Boolean {
        if (!applies(licence) || source(licence, store) != BrandSource.NONE) return false
        store.writeSealed(brand.file)
        return true
    }

    /**
     * [takeFirst] while a project opens: the project opens at once, so the shortcut offer waits
     * for the next visit to the launcher.
     */
    @Throws(IOException::class)
    fun takeFirstOpening(licence: Licence, store: BrandingStore, brand: SealedBrand): Boolean {
        if (!takeFirst(licence, store, brand)) return false
        store.writeShortcutDue(true)
        return true
    }

    /** Remove every brand layer, back to the app's own identity. */
    fun restore(licence: Licence, store: BrandingStore): Boolean {
        if (!applies(licence)) return false
        store.writeSealed(null)
        store.writeLogo(null)
        store.write(Branding())
        return true
    }

    /** What a brand file read on its own may become. */
    fun brandFile(licence: Licence, store: BrandingStore, result: BrandFileResult): LoneBrandFile =
        when {
            result is BrandFileResult.Invalid -> LoneBrandFile.Unusable(result.problem)
            !applies(licence) -> LoneBrandFile.Refused
            source(licence, store) == BrandSource.NONE ->
                LoneBrandFile.First((result as BrandFileResult.Valid).brand)
            else -> LoneBrandFile.Offered((result as BrandFileResult.Valid).brand)
        }

    /** What an imported project's brand [held] may become. */
    fun importing(licence: Licence, store: BrandingStore, held: BrandFileResult?): ImportedBrand =
        when {
            held == null || !applies(licence) -> ImportedBrand.Unchanged
            held is BrandFileResult.Invalid -> ImportedBrand.Unusable(held.problem)
            // The brand already in place is not offered again.
            store.sealed()?.file == (held as BrandFileResult.Valid).brand.file -> ImportedBrand.Unchanged
            else -> ImportedBrand.Offered(held.brand)
        }

    /**
     * What opening [project] does to the branding: a device with no brand yet is asked about the
     * brand the project carries. A listed project holds no brand text ([Project.brandLeftOut]),
     * so it is read in full through [reload] first.
     */
    fun openingProject(
        licence: Licence,
        store: BrandingStore,
        project: Project,
        reload: () -> Project?,
        held: (Project) -> BrandFileResult?,
    ): OpeningBrand {
        if (!applies(licence) || !project.holdsBrand) return OpeningBrand.Unchanged
        if (source(licence, store) != BrandSource.NONE) return OpeningBrand.Unchanged
        val full = if (project.carriedBrand == null) reload() ?: return OpeningBrand.Unchanged else project
        val brand = (held(full) as? BrandFileResult.Valid)?.brand ?: return OpeningBrand.Unchanged
        return OpeningBrand.Ask(brand)
    }

    /** Whether a shortcut offer is due; reading it clears it. */
    fun claimShortcut(licence: Licence, store: BrandingStore): Boolean {
        if (!store.shortcutDue()) return false
        store.writeShortcutDue(false)
        return source(licence, store) != BrandSource.NONE
    }

    /**
     * This device's brand as a file issued by [deviceId] at [now]: the sealed brand as it came,
     * or the own branding sealed afresh. Null when there is nothing to export.
     */
    fun exportFile(licence: Licence, store: BrandingStore, deviceId: String, now: Long): BrandFileResult? =
        when (source(licence, store)) {
            BrandSource.SEALED -> BrandFileResult.Valid(checkNotNull(store.sealed()))
            BrandSource.OWN -> BrandFile.make(store.read(), store.logo(), deviceId, now)
            BrandSource.NONE -> null
        }

    /**
     * What the export dialog asks about the brand: a choice while a brand is [active] here; a
     * note when the project's own brand would be dropped (an unlocked project keeps none); else
     * nothing.
     */
    fun exportOffer(project: Project, active: Boolean): ExportOffer = when {
        active -> ExportOffer.CHOICE
        project.holdsBrand && project.designLock == null -> ExportOffer.DROPPED
        else -> ExportOffer.NOTHING
    }

    /**
     * The project as it is exported, or null when [licence] does not export. With [includeBrand]
     * it carries the device's brand file from [phoneBrand]; otherwise a locked project keeps the
     * brand sealed with it and an unlocked one carries none.
     */
    fun exported(
        licence: Licence,
        project: Project,
        includeBrand: Boolean,
        phoneBrand: () -> String?,
    ): Project? {
        if (!licence.exports) return null
        val brand = when {
            includeBrand -> phoneBrand() ?: project.carriedBrand.takeIf { project.designLock != null }
            project.designLock != null -> project.carriedBrand
            else -> null
        }
        return project.copy(carriedBrand = brand)
    }

    /** The branding the editor starts from: the sealed brand's while one is installed. */
    fun editable(store: BrandingStore): Branding = store.sealed()?.branding ?: store.read()

    /** The logo the editor starts from, matching [editable]. */
    fun editableLogo(store: BrandingStore): ByteArray? {
        val sealed = store.sealed() ?: return store.logo()
        return sealed.logo
    }

    /**
     * Save the editor's form as this device's own branding. A form that still shows the sealed
     * brand exactly keeps the seal; any change replaces it with the own branding.
     */
    @Throws(IOException::class)
    fun save(licence: Licence, store: BrandingStore, branding: Branding, logo: LogoChange): Boolean {
        if (!applies(licence)) return false
        val sealed = store.sealed()
        val kept = editableLogo(store)
        val png = when (logo) {
            is LogoChange.Keep -> kept
            is LogoChange.Replace -> logo.png
            is LogoChange.Remove -> null
        }
        if (sealed != null && sealed.shows(branding, png)) return true
        store.write(branding)
        store.writeLogo(png)
        store.writeSealed(null)
        return true
    }
}
