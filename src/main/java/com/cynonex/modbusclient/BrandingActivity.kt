/*
 * Lets the user edit the app's branding (name, tagline, about and contact texts, logo), then
 * validates and saves it through BrandingRules, subject to the licence. onCreate checks the
 * licence and fills the form from the store. Edits live in the input views and in logoChange until
 * commit() writes them, refreshes the launcher shortcut and refills the form. hasChanges()
 * compares the form and logoChange with saved; leaving, loading a brand file and exporting all ask
 * first when it is true. A pending logo survives recreation through a file in the cache directory,
 * and export reads the stored brand file, never the form.
 */
package com.cynonex.modbusclient

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cynonex.modbusclient.databinding.ActivityBrandingBinding
import com.cynonex.modbusclient.project.ProjectStorage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits the app's branding: name, tagline, the about and contact texts in
 * both languages, and the logo.
 */
class BrandingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBrandingBinding
    private lateinit var store: BrandingStore

    /** What is already saved. Leaving equal to this loses nothing. */
    private var saved = Branding()

    /**
     * Logo choice not yet written to the store: Keep shows whatever the store holds, Remove and
     * Replace are pending until commit(). Saving, restoring defaults and installing a brand reset
     * it to Keep.
     */
    private var logoChange: LogoChange = LogoChange.Keep

    /**
     * Result launchers are created as field initializers because registration has to happen before
     * the activity starts. A null uri means the picker was cancelled and nothing changes.
     */
    private val pickLogo = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) loadLogo(uri)
    }

    /**
     * BrandDialogs.load handles the chosen file and calls back onBrandInstalled() so the form
     * shows what was installed.
     */
    private val pickBrand = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) BrandDialogs.load(this, uri) { onBrandInstalled() }
    }

    /**
     * Launched by exportBrand() with a suggested file name; the chosen location is written by
     * writeBrandTo().
     */
    private val saveBrand = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) writeBrandTo(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The licence is checked before anything is inflated; on refusal the activity finishes and
        // returns, so store and binding stay uninitialised.
        val refusal = AppAccess.licence(this).brandingRefusal()
        if (refusal != null) {
            Toast.makeText(this, refusal.text(this), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        store = BrandingStorage.store(this)
        binding = ActivityBrandingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These maxima (24, 60, and 20000 for the four documents) must match the numbers in
        // fieldLayouts(), which are used for the error text when validation fails.
        limit(binding.layoutName, binding.inputName, 24)
        limit(binding.layoutTagline, binding.inputTagline, 60)
        // Assigning filters replaces any filters the layout set on these inputs.
        for (text in documentInputs()) text.filters = arrayOf(InputFilter.LengthFilter(20000))

        binding.textLogoHint.text =
            getString(R.string.branding_logo_hint, 512)

        binding.buttonBack.setOnClickListener { leave() }
        binding.buttonCancel.setOnClickListener { leave() }
        // The system back action goes through leave() too, so unsaved edits prompt before closing.
        onBackPressedDispatcher.addCallback(this) { leave() }

        binding.buttonSave.setOnClickListener { save() }
        binding.buttonRestore.setOnClickListener { confirmRestore() }
        binding.buttonChooseLogo.setOnClickListener { pickLogo.launch(arrayOf("image/*")) }
        binding.buttonRemoveLogo.setOnClickListener {
            logoChange = LogoChange.Remove
            showLogo()
        }
        binding.buttonExport.setOnClickListener { exportBrand() }
        binding.buttonLoad.setOnClickListener { loadBrand() }
        binding.buttonShortcut.setOnClickListener { BrandDialogs.requestShortcut(this) }

        // fill() also sets saved, so hasChanges() compares against what the store holds now.
        fill(BrandingRules.editable(store))

        // The logo choice is not held in any view, so it is brought back from the marker and cache
        // file written in onSaveInstanceState().
        if (savedInstanceState != null) logoChange = restorePending(savedInstanceState)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen comes back to the front, including after a picker or the
        // share chooser closes.
        BrandTask.apply(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a marker string goes into the Bundle; the image bytes of a Replace go to a cache
        // file, which keeps them out of the saved state.
        when (val change = logoChange) {
            is LogoChange.Keep -> outState.putString(STATE_LOGO, "keep")
            is LogoChange.Remove -> outState.putString(STATE_LOGO, "remove")
            is LogoChange.Replace -> {
                // If the bytes cannot be written, the marker says keep, so after recreation the
                // pending logo is lost and the stored one shows.
                try {
                    pendingFile().writeBytes(change.png)
                    outState.putString(STATE_LOGO, "replace")
                } catch (error: IOException) {
                    // The chosen logo could not be kept; fall back to the current one.
                    outState.putString(STATE_LOGO, "keep")
                }
            }
        }
    }

    private fun pendingFile(): File = File(cacheDir, PENDING_LOGO_FILE)

    /**
     * A missing or unknown marker gives Keep. A replace marker whose file is missing, unreadable
     * or zero bytes also gives Keep rather than an empty logo.
     */
    private fun restorePending(state: Bundle): LogoChange = when (state.getString(STATE_LOGO)) {
        "remove" -> LogoChange.Remove
        "replace" -> {
            val png = runCatching { pendingFile().readBytes() }.getOrNull()
            if (png != null && png.isNotEmpty()) LogoChange.Replace(png) else LogoChange.Keep
        }
        else -> LogoChange.Keep
    }

    private fun limit(layout: TextInputLayout, input: TextInputEditText, max: Int) {
        layout.counterMaxLength = max
        input.filters = arrayOf(InputFilter.LengthFilter(max))
    }

    private fun documentInputs(): List<TextInputEditText> = listOf(
        binding.inputAboutFa, binding.inputAboutEn,
        binding.inputContactFa, binding.inputContactEn,
    )

    private fun fill(branding: Branding) {
        saved = branding
        binding.inputName.setText(branding.name)
        binding.inputTagline.setText(branding.tagline)
        binding.inputAboutFa.setText(branding.aboutFa)
        binding.inputAboutEn.setText(branding.aboutEn)
        binding.inputContactFa.setText(branding.contactFa)
        binding.inputContactEn.setText(branding.contactEn)
    }

    /**
     * Null text becomes an empty string. The validator returns either Valid with a Branding or
     * Invalid naming the first failing field.
     */
    private fun entered(): BrandingValidation = BrandingValidator.validate(
        name = binding.inputName.text?.toString().orEmpty(),
        tagline = binding.inputTagline.text?.toString().orEmpty(),
        aboutFa = binding.inputAboutFa.text?.toString().orEmpty(),
        aboutEn = binding.inputAboutEn.text?.toString().orEmpty(),
        contactFa = binding.inputContactFa.text?.toString().orEmpty(),
        contactEn = binding.inputContactEn.text?.toString().orEmpty(),
    )

    /**
     * Refreshes the parts of the screen that depend on the store's state rather than on the form.
     */
    private fun render() {
        // The intro differs once a sealed brand is installed.
        binding.textIntro.setText(
            if (store.sealed() != null) R.string.branding_intro_sealed else R.string.branding_intro
        )

        // The shortcut button is usable only while BrandingStorage reports a brand as active.
        binding.buttonShortcut.isEnabled = BrandingStorage.active(this)

        showLogo()
    }

    private fun showLogo() {
        val change = logoChange
        val fileWide = BrandingRules.editableLogo(store)
        val sealed = store.sealed() != null

        // For Keep the stored logo is decoded on each call; if there is none, or decoding gives
        // null, the default icon is shown.
        val shown = when (change) {
            is LogoChange.Keep -> fileWide?.let { BrandingStorage.decodeLogo(it) }
            is LogoChange.Remove -> null
            is LogoChange.Replace -> BrandingStorage.decodeLogo(change.png)
        }

        if (shown != null) {
            binding.imageLogo.setImageBitmap(shown)
        } else {
            binding.imageLogo.setImageResource(R.drawable.ic_brand_logo)
        }

        // The first matching case wins. For example Remove with a stored logo shows removing,
        // Remove with no stored logo falls through to the default text, and Keep with a logo in a
        // sealed store shows from_file.
        binding.textLogoState.setText(
            when {
                change is LogoChange.Replace -> R.string.branding_logo_chosen
                change == LogoChange.Remove && fileWide != null -> R.string.branding_logo_removing
                shown != null && sealed -> R.string.branding_logo_from_file
                shown != null -> R.string.branding_logo_custom
                else -> R.string.branding_logo_tika
            }
        )
        // Remove is disabled when only the default icon is showing, so an already-pending Remove
        // cannot be pressed again.
        binding.buttonRemoveLogo.isEnabled = shown != null
    }

    private fun loadLogo(uri: Uri) {
        setLogoBusy(true)
        // The coroutine belongs to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            // Reading and fitting the image runs off the main thread.
            val png = try {
                withContext(Dispatchers.IO) {
                    // Any failure while reading or fitting the image becomes null, which shows the
                    // unreadable message below.
                    try {
                        LogoImage.fromUri(contentResolver, uri)
                    } catch (error: Exception) {
                        null
                    }
                }
            } finally {
                // Runs even on failure or cancellation, so the buttons never stay disabled.
                setLogoBusy(false)
            }
            if (png == null) {
                toast(getString(R.string.branding_logo_unreadable))
                return@launch
            }
            // Stays pending until saved.
            logoChange = LogoChange.Replace(png)
            showLogo()
        }
    }

    /** Holds off the buttons that would use the logo while it is being read. */
    private fun setLogoBusy(busy: Boolean) {
        binding.buttonChooseLogo.isEnabled = !busy
        binding.buttonSave.isEnabled = !busy
        binding.buttonExport.isEnabled = !busy
        // When the read ends, showLogo() decides whether Remove is enabled instead of enabling it
        // blindly.
        if (busy) binding.buttonRemoveLogo.isEnabled = false else showLogo()
    }

    /**
     * The activity finishes only if commit() succeeds; on failure it stays open with the error
     * shown.
     */
    private fun save() = commit {
        Toast.makeText(this, R.string.branding_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Check what was entered and write it out, then run [then] once the
     * write has succeeded.
     */
    private fun commit(then: () -> Unit) {
        // Old field errors are cleared first so only the current problem is marked.
        resetErrors()

        val validation = entered()
        if (validation is BrandingValidation.Invalid) {
            showError(validation.field)
            return
        }

        // Any result that is neither Invalid nor Valid returns here without a message.
        val branding = (validation as? BrandingValidation.Valid)?.branding ?: return

        val wrote = try {
            // An IOException is reported with its message; a false return means the licence
            // refused, and the form keeps its edits in both cases.
            BrandingRules.save(AppAccess.licence(this), store, branding, logoChange)
        } catch (error: IOException) {
            toast(getString(R.string.branding_save_failed, error.message.orEmpty()))
            return
        }
        if (!wrote) {
            // The licence refused the save.
            toast(LicenceRefusal.BRANDING.text(this))
            return
        }

        // Keep the launcher shortcut in step with the saved brand.
        BrandShortcut.refresh(this)

        // After a successful write the pending logo is dropped and the form is refilled from the
        // store, so hasChanges() is false before then() runs.
        logoChange = LogoChange.Keep
        fill(BrandingRules.editable(store))
        render()
        then()
    }

    private fun resetErrors() {
        for ((layout, _) in fieldLayouts().values) layout.error = null
    }

    private fun showError(field: BrandingValidation.Field) {
        // getValue throws if the validator reports a field that has no entry here, so every Field
        // needs a layout and maximum.
        val (layout, max) = fieldLayouts().getValue(field)
        layout.error = getString(R.string.branding_too_long, max)
        layout.requestFocus()
    }

    private fun fieldLayouts(): Map<BrandingValidation.Field, Pair<TextInputLayout, Int>> = mapOf(
        BrandingValidation.Field.NAME to (binding.layoutName to 24),
        BrandingValidation.Field.TAGLINE to (binding.layoutTagline to 60),
        BrandingValidation.Field.ABOUT_FA to (binding.layoutAboutFa to 20000),
        BrandingValidation.Field.ABOUT_EN to (binding.layoutAboutEn to 20000),
        BrandingValidation.Field.CONTACT_FA to (binding.layoutContactFa to 20000),
        BrandingValidation.Field.CONTACT_EN to (binding.layoutContactEn to 20000),
    )

    /** Asks before removing the saved branding and going back to the defaults. */
    private fun confirmRestore() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.branding_restore_title)
            .setMessage(R.string.branding_restore_message)
            .setPositiveButton(R.string.action_restore_defaults) { _, _ ->
                if (!BrandingStorage.remove(this)) {
                    toast(LicenceRefusal.BRANDING.text(this))
                    return@setPositiveButton
                }
                logoChange = LogoChange.Keep
                // Filling with a default Branding also makes the defaults the new saved values, so
                // the screen counts as unchanged.
                fill(Branding())
                render()
                BrandTask.apply(this)
                toast(getString(R.string.branding_restored))
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Load a brand file, asking first when the form has unsaved changes. */
    private fun loadBrand() {
        if (!hasChanges()) {
            // The picker accepts any MIME type; the file's content is checked by
            // BrandDialogs.load.
            pickBrand.launch(arrayOf("*/*"))
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.branding_discard_title)
            .setMessage(R.string.branding_discard_message)
            .setPositiveButton(R.string.action_discard) { _, _ ->
                pickBrand.launch(arrayOf("*/*"))
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** The brand has been installed. Rebuild the screen around what it carries. */
    internal fun onBrandInstalled() {
        logoChange = LogoChange.Keep
        fill(BrandingRules.editable(store))
        render()
    }

    private fun leave() {
        if (!hasChanges()) {
            finish()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.branding_discard_title)
            .setMessage(R.string.branding_discard_message)
            .setPositiveButton(R.string.action_discard) { _, _ -> finish() }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Any pending logo counts as a change. Input that fails validation also counts, because it can
     * never equal the saved values. Otherwise the entered Branding is compared with saved by
     * equality.
     */
    private fun hasChanges(): Boolean {
        if (logoChange != LogoChange.Keep) return true
        val validation = entered()
        if (validation !is BrandingValidation.Valid) return true
        return validation.branding != saved
    }

    // ---- Export --------------------------------------------------------

    /**
     * Export the saved brand, by sharing it or saving it to a file.
     * Unsaved changes have to be saved first.
     */
    internal fun exportBrand() {
        // With unsaved edits the user can save and export: commit() runs, and on success it calls
        // exportBrand() again, which now finds no changes and goes on to the chooser. If commit()
        // fails, nothing is exported.
        if (hasChanges()) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.branding_export_unsaved_title)
                .setMessage(R.string.branding_export_unsaved_message)
                .setPositiveButton(R.string.action_save_and_export) { _, _ ->
                    commit { exportBrand() }
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
            return
        }

        // null means there is no brand to export, Invalid shows the problem, and Valid offers
        // sharing (item 0) or saving to a file (item 1).
        when (val result = BrandingStorage.exportFile(this)) {
            null -> toast(getString(R.string.branding_export_nothing))

            is BrandFileResult.Invalid -> toast(BrandDialogs.problem(this, result.problem))

            is BrandFileResult.Valid -> MaterialAlertDialogBuilder(this)
                .setTitle(R.string.action_export_brand)
                .setItems(
                    arrayOf(
                        getString(R.string.export_share),
                        getString(R.string.export_save_file),
                    )
                ) { _, which ->
                    when (which) {
                        0 -> shareBrand(result.brand)
                        else -> saveBrand.launch(BrandFile.fileName(result.brand.branding.name))
                    }
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        }
    }

    private fun writeBrandTo(uri: Uri) {
        // The brand is read again when the location comes back rather than reusing the earlier
        // result; if it is no longer valid, nothing is written and no message shows.
        val brand = (BrandingStorage.exportFile(this) as? BrandFileResult.Valid)?.brand ?: return
        try {
            (contentResolver.openOutputStream(uri) ?: throw IOException("no file")).use { out ->
                out.write(brand.file.toByteArray(Charsets.UTF_8))
            }
            toast(getString(R.string.branding_export_saved))
        } catch (error: Exception) {
            toast(getString(R.string.export_failed, error.message ?: "write error"))
        }
    }

    private fun shareBrand(brand: SealedBrand) {
        // The file is written into the export directory, then offered to other apps through a
        // FileProvider URI.
        val file = File(ProjectStorage.exportDir(this), BrandFile.fileName(brand.branding.name))
        try {
            file.writeText(brand.file)
        } catch (error: Exception) {
            toast(getString(R.string.export_failed, error.message ?: "write error"))
            return
        }

        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, brand.branding.name)
            // Lets the receiving app read the content URI without any storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(share, getString(R.string.action_export_brand)))
    }

    /**
     * Despite its name this shows a Snackbar on the root view, so it can only be used once binding
     * is set.
     */
    private fun toast(message: String) = Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()

    companion object {
        // STATE_LOGO is the Bundle key for the logo marker; PENDING_LOGO_FILE names the cache file
        // used by both onSaveInstanceState() and restorePending().
        private const val STATE_LOGO = "pending_logo"
        private const val PENDING_LOGO_FILE = "branding-pending-logo.png"

        fun open(context: Context) {
            context.startActivity(Intent(context, BrandingActivity::class.java))
        }
    }
}
