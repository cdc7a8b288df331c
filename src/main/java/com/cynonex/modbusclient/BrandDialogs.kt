package com.cynonex.modbusclient

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.cynonex.modbusclient.databinding.DialogBrandPreviewBinding
import com.cynonex.modbusclient.databinding.DialogExportBrandBinding
import com.cynonex.modbusclient.ui.formDialogBuilder
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * The dialogs for receiving a branding file and for asking about one on the export.
 */
object BrandDialogs {

    /**
     * Used both as the reader's buffer size and as the chunk read each time.
     */
    private const val READ_CHUNK = 8192

    /**
     * Read a branding file from [uri] and offer it.
     *
     * @param installed what to do once a brand has been installed.
     */
    fun load(activity: AppCompatActivity, uri: Uri, installed: () -> Unit) {
        val text: String?
        try {
            text = read(activity.contentResolver, uri)
        } catch (e: IOException) {
            return say(activity, activity.getString(R.string.brand_file_unreadable))
        } catch (e: RuntimeException) {
            return say(activity, activity.getString(R.string.brand_file_unreadable))
        }
        // Null here only ever means the size limit was passed.
        if (text == null) return say(activity, problem(activity, BrandProblem.FILE_TOO_LARGE))
        offer(activity, text, installed)
    }

    /**
     * Offer the branding in [text], confirming it with the engineer before anything is installed.
     *
     * Anything other than a usable brand is refused here without confirmation.
     *
     * @param installed what to do once a brand has been installed.
     * @param then what to do once this, and any confirmation it raised, has come to rest.
     */
    fun offer(activity: AppCompatActivity, text: String, installed: () -> Unit, then: () -> Unit = {}) {
        when (val outcome = BrandingStorage.brandFile(activity, text)) {
            is LoneBrandFile.Unusable -> {
                say(activity, problem(activity, outcome.problem))
                // Refused briefs run then straight away, without any confirmation.
                then()
            }
            LoneBrandFile.Refused -> {
                MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.brand_first_stays)
                    .setPositiveButton(R.string.action_close, null)
                    .show()
                // Then runs as soon as the notice is shown, not when it is closed.
                then()
            }
            is LoneBrandFile.Offered -> confirm(activity, outcome.brand, false, installed, then)
            is LoneBrandFile.First -> askFirst(activity, outcome.brand, fromProject = false,
                accepted = { takeFirst(activity, outcome.brand, installed, then) }, cancelled = then)
        }
    }

    /**
     * Confirm installing the brand this file offers.
     *
     * Nothing is persisted until the engineer agrees; a dialog dismissed otherwise runs [then]
     * and leaves the device exactly as it was.
     */
    fun confirm(
        activity: AppCompatActivity, brand: SealedBrand, fromProject: Boolean,
        installed: () -> Unit, then: () -> Unit = {},
    ) {
        // The dismiss listener also fires after the positive button. This flag stops that path
        // from running then a second time, since install runs then itself.
        var accepted = false
        activity.formDialogBuilder()
            .setTitle(activity.getString(R.string.brand_install_title, brand.branding.name))
            .setView(asked(activity, activity.getString(
                if (fromProject) R.string.brand_install_message_project else R.string.brand_install_message,
            ), brand))
            .setPositiveButton(R.string.action_use_branding) { _, _ ->
                accepted = true
                install(activity, brand, installed, then)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .setOnDismissListener { if (!accepted) then() }
            .show()
    }

    /**
     * Ask whether to take [brand] as the first branding.
     *
     * @param accepted runs when the engineer agrees.
     * @param cancelled runs when the dialog is dismissed without agreement.
     */
    fun askFirst(
        activity: AppCompatActivity,
        brand: SealedBrand,
        fromProject: Boolean,
        accepted: () -> Unit,
        cancelled: () -> Unit = {},
    ) {
        // The dismiss listener also fires after the positive button. Once agreed, running then is
        // left to accepted, so cancelled must not run as well.
        var taking = false
        activity.formDialogBuilder()
            .setTitle(
                if (fromProject) activity.getString(R.string.brand_first_title_project)
                else activity.getString(R.string.brand_install_title, brand.branding.name),
            )
            .setView(asked(activity, activity.getString(
                if (fromProject) R.string.brand_first_message_project else R.string.brand_first_message_file,
                brand.branding.name,
            ), brand))
            .setPositiveButton(
                if (fromProject) R.string.action_open else R.string.action_use_branding,
            ) { _, _ ->
                taking = true
                accepted()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .setOnDismissListener { if (!taking) cancelled() }
            .show()
    }

    /** The message above a preview of the brand, scrollable as a whole. */
    private fun asked(activity: AppCompatActivity, message: CharSequence, brand: SealedBrand): View {
        // 24 dp in pixels, e.g. 48 px at density 2.0, with a top padding of 16 px.
        val pad = (24 * activity.resources.displayMetrics.density).toInt()
        val asked = TextView(activity).apply {
            text = message
            setPadding(pad, pad / 3, pad, 0)
            val body = TypedValue()
            // The body text style is applied only where the theme defines it, otherwise the
            // TextView keeps its default style.
            if (activity.theme.resolveAttribute(
                    com.google.android.material.R.attr.textAppearanceBodyMedium, body, true,
                )
            ) setTextAppearance(body.resourceId)
        }
        // Message and preview scroll as one, so a long message cannot push the preview out of
        // reach on small screens.
        return ScrollView(activity).apply {
            // Keeps the scrollbar showing so it is clear there is more below.
            isScrollbarFadingEnabled = false
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(asked)
                addView(preview(activity, brand))
            })
        }
    }

    /** The brand's logo, name and tagline, as the question shows them. */
    private fun preview(activity: AppCompatActivity, brand: SealedBrand): View {
        val name = brand.branding.name
        val binding = DialogBrandPreviewBinding.inflate(activity.layoutInflater)
        val image = brand.logo?.let(BrandingStorage::decodeLogo)
        // A missing or undecodable logo hides the image instead of leaving an empty space.
        if (image != null) binding.imageLogo.setImageBitmap(image) else binding.imageLogo.isVisible = false
        binding.imageLogo.contentDescription = name
        binding.textName.text = name
        binding.textTagline.text = brand.branding.tagline
        // A blank tagline takes no room in the preview.
        binding.textTagline.isVisible = brand.branding.tagline.isNotBlank()
        return binding.root
    }

    private fun install(
        activity: AppCompatActivity, brand: SealedBrand, installed: () -> Unit, then: () -> Unit,
    ) {
        try {
            if (!BrandingStorage.install(activity, brand))
                // A false result from install is reported as the branding licence refusal. Then
                // still runs so the caller comes to rest.
                return say(activity, LicenceRefusal.BRANDING.text(activity)).also { then() }
        } catch (cause: IOException) {
            // An exception without a message becomes an empty argument rather than the text
            // "null".
            return say(activity, activity.getString(R.string.brand_install_failed, cause.message ?: ""))
                .also { then() }
        }
        shown(activity, brand, installed, then)
    }

    /**
     * Take [brand] as this install's first branding,
     * and everything that follows that decision.
     */
    internal fun takeFirst(
        activity: AppCompatActivity, brand: SealedBrand, installed: () -> Unit, then: () -> Unit,
    ) {
        try {
            if (!BrandingStorage.takeFirst(activity, brand)) {
                // Not taken as the first: offer the file as an ordinary brand instead.
                return offer(activity, brand.file, installed, then)
            }
        } catch (cause: IOException) {
            return say(activity, activity.getString(R.string.brand_install_failed, cause.message ?: ""))
                .also { then() }
        }
        shown(activity, brand, installed, then)
    }

    /**
     * Put a brand on screen as this install's branding,
     * confirm that to the engineer and offer a launcher shortcut for it.
     */
    fun shown(activity: AppCompatActivity, brand: SealedBrand, installed: () -> Unit, then: () -> Unit) {
        BrandTask.apply(activity)
        installed()
        say(activity, activity.getString(R.string.brand_installed, brand.branding.name))
        // Then is handed on, so it runs only after the shortcut question has closed or been
        // skipped.
        offerShortcut(activity, then)
    }

    /**
     * Offer to pin a launcher shortcut named after the brand, where the launcher supports it.
     */
    fun offerShortcut(activity: AppCompatActivity, then: () -> Unit = {}) {
        // Where pinning is unsupported, nothing is asked and then runs at once.
        if (!BrandShortcut.supported(activity)) return then()
        val name = BrandingStorage.identity(activity).name
        MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.brand_shortcut_title, name))
            .setMessage(R.string.brand_shortcut_message)
            .setPositiveButton(R.string.action_add_shortcut) { _, _ -> requestShortcut(activity) }
            .setNegativeButton(R.string.action_not_now, null)
            .setOnDismissListener { then() }
            .show()
    }

    /** Ask the launcher for the pin, telling the engineer where it cannot pin anything. */
    fun requestShortcut(activity: AppCompatActivity) {
        if (!BrandShortcut.request(activity))
            say(activity, activity.getString(R.string.brand_shortcut_unsupported))
    }

    /** The brand part of the export dialog: its view and the box that answers for the brand. */
    class ExportChoice(val view: View, private val box: CheckBox) {
        /** Whether the export is to carry the brand. Only a visible, enabled box may answer for that. */
        val checked: Boolean get() = box.isVisible && box.isEnabled && box.isChecked
    }

    /**
     * Build the brand part of the export dialog, or none at all where there is nothing to ask.
     */
    fun exportChoice(activity: AppCompatActivity, offer: ExportOffer): ExportChoice? {
        if (offer == ExportOffer.NOTHING) return null
        val binding = DialogExportBrandBinding.inflate(activity.layoutInflater)
        when (offer) {
            ExportOffer.DROPPED -> {
                binding.checkIncludeBrand.isVisible = false
                binding.textBrandNote.setText(R.string.export_brand_dropped)
                binding.textBrandNote.isVisible = true
            }
            else -> {
                // With no brand file to export, the dialog gets no brand part at all, the same as
                // NOTHING.
                val file = BrandingStorage.exportFile(activity) ?: return null
                if (file is BrandFileResult.Invalid) {
                    // The box stays but cannot be ticked; the note says why.
                    binding.checkIncludeBrand.isChecked = false
                    binding.checkIncludeBrand.isEnabled = false
                    binding.textBrandNote.text = activity.getString(
                        R.string.export_brand_unavailable, problem(activity, file.problem),
                    )
                    binding.textBrandNote.isVisible = true
                }
            }
        }
        return ExportChoice(binding.root, binding.checkIncludeBrand)
    }

    /** The message for each brand problem. */
    fun problem(context: Context, problem: BrandProblem): String = when (problem) {
        BrandProblem.NOT_A_BRAND_FILE -> context.getString(R.string.brand_problem_not_brand_file)
        BrandProblem.NEWER_VERSION -> context.getString(R.string.brand_problem_newer)
        BrandProblem.DAMAGED -> context.getString(R.string.brand_problem_damaged)
        BrandProblem.SEAL -> context.getString(R.string.brand_problem_seal)
        BrandProblem.NO_NAME -> context.getString(R.string.brand_problem_no_name)
        BrandProblem.TOO_LONG -> context.getString(R.string.brand_problem_too_long)
        BrandProblem.FILE_TOO_LARGE -> context.getString(R.string.brand_problem_file_too_large)
        BrandProblem.LOGO_TOO_HEAVY ->
            context.getString(R.string.brand_problem_logo_heavy, 1)
        BrandProblem.LOGO_NOT_PNG -> context.getString(R.string.brand_problem_logo_not_png)
        BrandProblem.LOGO_TOO_LARGE ->
            context.getString(R.string.brand_problem_logo_too_large, 512)
    }

    /** The file's text, or null once more than 4 MiB of characters have been read. */
    private fun read(resolver: ContentResolver, uri: Uri): String? {
        // A provider that yields no stream is turned into an IOException so that load reports it
        // as unreadable.
        val input = resolver.openInputStream(uri) ?: throw IOException("no file")
        // The limit counts UTF-16 chars after decoding, not bytes. It is checked only after each
        // chunk is appended, so up to 4,194,304 + 8,192 chars can build up before giving up. A
        // file of exactly 4,194,304 chars is still returned whole.
        BufferedReader(InputStreamReader(input, Charsets.UTF_8), READ_CHUNK).use { reader ->
            val out = StringBuilder()
            val buffer = CharArray(READ_CHUNK)
            do {
                val read = reader.read(buffer)
                if (read < 0) return out.toString()
                out.appendRange(buffer, 0, read)
            } while (out.length <= 4 * 1024 * 1024)
        }
        // Reached only when the loop stopped on the size limit, never at end of file, so null
        // always means too large.
        return null
    }

    /**
     * Anchored to the activity's content view, so it needs no layout of its own.
     */
    private fun say(activity: AppCompatActivity, message: String) =
        Snackbar.make(activity.findViewById<View>(android.R.id.content)!!, message, Snackbar.LENGTH_LONG).show()
}
