/*
 * Runs the start screen: it binds six action rows in onCreate and, on every resume, rebuilds their
 * subtitles, enabled state and branding from the repository and stored settings. Create, load and
 * import all end in openProject, which checks licence caps, may ask about a brand, and then launch
 * records the project id and starts MainActivity. An import goes from the system picker to
 * importFrom, where read classifies the text as a brand file or an exported Project; a brand goes
 * to BrandDialogs, while a Project is stored, has its brand handled and is summarised in a dialog.
 * The binding and repository are lateinit and set in onCreate, so every other method relies on
 * onCreate having run first.
 */
package com.cynonex.modbusclient

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.cynonex.modbusclient.databinding.ActivityLauncherBinding
import com.cynonex.modbusclient.databinding.DialogProjectNameBinding
import com.cynonex.modbusclient.databinding.ItemLauncherActionBinding
import com.cynonex.modbusclient.project.Project
import com.cynonex.modbusclient.project.ProjectFormatException
import com.cynonex.modbusclient.project.ProjectNameException
import com.cynonex.modbusclient.project.ProjectRepository
import com.cynonex.modbusclient.project.ProjectStorage
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The start screen: create, load, remove or import Projects, open branding, or exit.
 * Every row is an icon, a title and a subtitle line.
 */
class LauncherActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; toast, refreshSubtitles and refreshBranding all read it, so none of
     * them may run before that.
     */
    private lateinit var binding: ActivityLauncherBinding
    /**
     * Every list, create, delete, readExport and import call goes through this one repository.
     */
    private lateinit var repository: ProjectRepository

    /**
     * The system file picker. The Activity Result API requires registration
     * before the Activity starts, so it is registered at construction.
     */
    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let(::importFrom) }

    /**
     * Only click handlers are wired here; subtitle text, enabled state and branding are filled in
     * onResume, so they also follow changes made while another screen was in front.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLauncherBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Set before onResume runs, which needs it for refreshSubtitles.
        repository = ProjectStorage.repository(this)

        binding.actionCreate.bindAction(
            R.drawable.ic_project_new, R.string.launcher_create
        ) { createProject() }

        binding.actionLoad.bindAction(
            R.drawable.ic_project_load, R.string.launcher_load
        ) { loadProject() }

        binding.actionRemove.bindAction(
            R.drawable.ic_project_remove, R.string.launcher_remove
        ) { removeProject() }

        binding.actionImport.bindAction(
            R.drawable.ic_project_import, R.string.launcher_import
        ) { importProject() }

        binding.actionBranding.bindAction(
            R.drawable.ic_branding, R.string.launcher_branding
        ) { BrandingActivity.open(this) }

        binding.actionExit.bindAction(
            R.drawable.ic_project_exit, R.string.launcher_exit
        ) { finishAffinity() }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so returning from MainActivity or BrandingActivity shows the
        // current project list and brand.
        refreshSubtitles()
        refreshBranding()
        offerDueShortcut()
    }

    /**
     * Shows the branding row only when branding applies to the current licence,
     * titles the toolbar with the branded name and applies the brand to this screen.
     */
    private fun refreshBranding() {
        val hasBranding = BrandingRules.applies(AppAccess.licence(this))
        // GONE takes the row out of the layout rather than leaving an empty gap.
        binding.actionBranding.root.visibility = if (hasBranding) View.VISIBLE else View.GONE
        binding.actionBranding.textSubtitle.setText(R.string.launcher_branding_hint)

        // The toolbar title comes from the stored brand identity, so it changes after a brand is
        // installed.
        supportActionBar?.title = BrandingStorage.identity(this).name
        BrandTask.apply(this)
    }

    private fun offerDueShortcut() {
        // Only offered once a pending shortcut could be claimed.
        if (!BrandingStorage.claimShortcut(this)) return
        BrandDialogs.offerShortcut(this)
    }

    /**
     * Extension on one row's binding; this.icon is qualified because the icon parameter shadows
     * the row's icon view.
     */
    private fun ItemLauncherActionBinding.bindAction(
        @DrawableRes icon: Int, @StringRes title: Int, onClick: () -> Unit
    ) {
        this.icon.setImageResource(icon)
        textTitle.setText(title)
        // The lambda is invoked at click time, so each action reads fresh state, such as the
        // project list, when tapped.
        root.setOnClickListener { onClick() }
    }

    // ---------------------------------------------------------------- subtitles

    private fun refreshSubtitles() {
        // Read fresh on each call and shared by the header and the row subtitles below.
        val projects = repository.list()
        // The remembered id is matched against the current list, so an id whose project is gone
        // yields null and the header falls back to the count.
        val last = ProjectStorage.lastProjectId(this)?.let { id -> projects.firstOrNull { it.id == id } }

        // Branches are tried in order: with no projects the empty text wins even if an id is
        // remembered; with three projects and none remembered, the plural text receives 3.
        binding.textSubtitle.text = when {
            projects.isEmpty() -> getString(R.string.launcher_no_projects)
            last != null -> getString(R.string.launcher_last_opened, last.name)
            else -> resources.getQuantityString(
                R.plurals.launcher_project_count, projects.size, projects.size
            )
        }

        binding.actionCreate.textSubtitle.text = getString(R.string.launcher_create_hint)

        binding.actionLoad.textSubtitle.text = if (projects.isEmpty()) {
            getString(R.string.launcher_none_yet)
        } else {
            resources.getQuantityString(
                R.plurals.launcher_project_count, projects.size, projects.size
            )
        }

        binding.actionRemove.textSubtitle.text = if (projects.isEmpty()) {
            getString(R.string.launcher_none_yet)
        } else {
            getString(R.string.launcher_remove_hint)
        }

        binding.actionImport.textSubtitle.text = getString(R.string.launcher_import_hint)
        binding.actionExit.textSubtitle.text = getString(R.string.launcher_exit_hint)

        // Load and Remove are disabled and dimmed while there is no project.
        val hasProjects = projects.isNotEmpty()
        // Disabling the root stops clicks; loadProject and removeProject also return early on an
        // empty list as a second guard.
        binding.actionLoad.root.isEnabled = hasProjects
        binding.actionRemove.root.isEnabled = hasProjects
        binding.actionLoad.root.alpha = if (hasProjects) 1f else DISABLED_ALPHA
        binding.actionRemove.root.alpha = if (hasProjects) 1f else DISABLED_ALPHA
    }

    // ------------------------------------------------------------------ create

    private fun createProject() {
        // A fresh dialog layout is inflated per call, so a previous error message never carries
        // over.
        val dialogBinding = DialogProjectNameBinding.inflate(LayoutInflater.from(this))
        dialogBinding.inputName.setText(suggestName())
        // Selecting the suggested name lets the first keystroke replace it.
        dialogBinding.inputName.selectAll()

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.launcher_create)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.action_create, null) // wired below so a bad name keeps the dialog open
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        // Buttons exist only once the dialog is shown, so the positive listener is attached here;
        // it replaces the default handler, which would dismiss on every click.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Clears the previous error before each attempt.
                dialogBinding.layoutName.error = null
                try {
                    // A null text becomes an empty string; repository.create decides whether the
                    // name is valid and throws ProjectNameException if not, and only that
                    // exception is caught here.
                    val project = repository.create(dialogBinding.inputName.text?.toString().orEmpty())
                    // Dismissed before opening, because openProject may show dialogs of its own.
                    dialog.dismiss()
                    openProject(project)
                } catch (e: ProjectNameException) {
                    dialogBinding.layoutName.error = e.message
                }
            }
        }
        dialog.show()
    }

    // -------------------------------------------------------------------- load

    private fun loadProject() {
        val projects = repository.list()
        if (projects.isEmpty()) return
        pickProject(R.string.launcher_load, projects) { openProject(it) }
    }

    private fun removeProject() {
        val projects = repository.list()
        if (projects.isEmpty()) return

        // Removal takes two steps: pick a Project, then confirm it in a second dialog.
        pickProject(R.string.launcher_remove, projects) { project ->
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.confirm_remove_title)
                .setMessage(getString(R.string.confirm_remove_message, project.name))
                .setPositiveButton(R.string.action_remove) { _, _ ->
                    repository.delete(project.id)
                    // Forgets the remembered id only when it belongs to the deleted Project.
                    if (ProjectStorage.lastProjectId(this) == project.id) {
                        ProjectStorage.rememberLastProject(this, null)
                    }
                    // Removing the last Project makes Load and Remove disabled and dimmed at once.
                    refreshSubtitles()
                    toast(getString(R.string.removed_project, project.name))
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        }
    }

    // ------------------------------------------------------------------ import

    private fun importProject() = importLauncher.launch(arrayOf("*/*"))

    /** Imports a picked file, either as a brand file or as a Project. */
    private fun importFrom(uri: Uri) {
        // read returns null after telling the user why. OutOfMemoryError is an Error, not an
        // Exception, so read's catch misses it and it is handled here.
        val picked = try {
            read(uri) ?: return
        } catch (e: OutOfMemoryError) {
            toast(
                getString(
                    R.string.import_failed,
                    getString(R.string.import_too_large)
                )
            )
            return
        }

        // The when covers both Picked subtypes, so adding a subtype forces a new branch.
        when (picked) {
            is Picked.Brand -> BrandDialogs.offer(this, picked.text, { refreshBranding() })
            is Picked.Panel -> importPanel(picked.project)
        }
    }

    /**
     * Reads the file and judges its kind from the parsed root. Returns null,
     * after telling the user why, when the file cannot be read or used.
     */
    private fun read(uri: Uri): Picked? {
        val text = try {
            // use closes the reader even if readText throws; a null stream falls through to the
            // empty-file message.
            contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        } catch (e: Exception) {
            toast(getString(R.string.import_failed, e.message ?: "unreadable file"))
            return null
        } ?: run {
            toast(getString(R.string.import_failed, "empty file"))
            return null
        }
        // A file of only whitespace is treated as empty.
        if (text.isBlank()) {
            toast(getString(R.string.import_failed, "empty file"))
            return null
        }

        // Three outcomes: null means the root could not be parsed at all; true passes the raw text
        // on as a brand; false falls through to parsing it as an exported Project.
        when (isBrandFile(text)) {
            null -> {
                toast(getString(R.string.import_failed, getString(R.string.import_not_recognised)))
                return null
            }
            true -> return Picked.Brand(text)
            false -> Unit
        }

        // ProjectFormatException is caught first so its own message is shown; any other
        // RuntimeException gets the generic not-recognised text.
        val project = try {
            repository.readExport(text)
        } catch (e: ProjectFormatException) {
            toast(getString(R.string.import_failed, e.message ?: "unknown format"))
            return null
        } catch (e: RuntimeException) {
            // Any other parse failure is reported as an unrecognised file.
            toast(getString(R.string.import_failed, getString(R.string.import_not_recognised)))
            return null
        }

        return Picked.Panel(project)
    }

    /**
     * Null when parseRoot returns null; otherwise the result of BrandFile.isBrandFile on the
     * parsed root.
     */
    private fun isBrandFile(json: String): Boolean? =
        BrandFile.parseRoot(json)?.let(BrandFile::isBrandFile)

    /** Stores the imported Project; returns null after telling the user why it failed. */
    private fun stored(incoming: Project): Project? {
        // Later steps use the Project returned by import, not incoming. Each of the three failure
        // kinds shows a message and returns null.
        val project = try {
            repository.import(incoming)
        } catch (e: IOException) {
            toast(getString(R.string.import_failed, e.message ?: "write error"))
            return null
        } catch (e: RuntimeException) {
            toast(getString(R.string.import_failed, e.message ?: "write error"))
            return null
        } catch (e: OutOfMemoryError) {
            toast(
                getString(
                    R.string.import_failed,
                    getString(R.string.import_too_large)
                )
            )
            return null
        }
        // Subtitles are refreshed only after a successful store.
        refreshSubtitles()
        return project
    }

    /** Stores an imported Project and handles any brand it carries. */
    private fun importPanel(incoming: Project) {
        // Brand handling starts only once the Project is stored; a failed store ends the import.
        val project = stored(incoming) ?: return

        when (val brand = BrandingStorage.importing(this, project)) {
            // No brand change: only the Project is new.
            is ImportedBrand.Unchanged -> showImported(project, note = null)

            // The brand cannot be used; the note names the problem.
            is ImportedBrand.Unusable -> showImported(
                project,
                note = getString(
                    R.string.import_brand_refused,
                    BrandDialogs.problem(this, brand.problem)
                )
            )

            // The file offers a brand, which the user confirms first.
            is ImportedBrand.Offered -> BrandDialogs.confirm(
                this,
                brand.brand,
                true,
                { refreshBranding() },
                { showImported(project, note = null) },
            )
        }
    }

    /**
     * The message joins up to three paragraphs; for an unlocked Project with no note, only the
     * summary remains after filterNotNull.
     */
    private fun showImported(project: Project, note: String?) {
        val summary = getString(
            R.string.import_done_message,
            project.name,
            project.summary(Features.logic)
        )
        // takeIf gives null for an unlocked design, so the lock note drops out.
        val lock = getString(R.string.import_locked_note)
            .takeIf { project.isDesignLocked }

        // Open goes through openProject, so licence caps and brand checks still apply to a
        // just-imported Project.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.import_done_title)
            .setMessage(listOf(summary, lock, note).filterNotNull().joinToString("\n\n"))
            .setPositiveButton(R.string.action_open) { _, _ -> openProject(project) }
            .setNegativeButton(R.string.action_later, null)
            .show()
    }

    // ----------------------------------------------------------------- helpers

    /**
     * Choose one Project from the list. Each row shows the name, then a detail
     * line with the lock state, the summary and the last update time.
     */
    private fun pickProject(@StringRes title: Int, projects: List<Project>, onPick: (Project) -> Unit) {
        // The same colour tints the padlock and colours the name.
        val gold = ContextCompat.getColor(this, R.color.brand_primary)

        val labels = projects.map { project ->
            val flags = buildList {
                if (project.isDesignLocked) add(getString(R.string.launcher_locked))
                add(project.summary(Features.logic))
                add(formatDate(project.updatedAt))
            }.joinToString(" · ")

            val lock = if (project.isDesignLocked) padlock(gold) else null

            // A locked design gets a drawn padlock on a placeholder character ahead
            // of the name; the name spans start after it.
            val prefix = if (lock != null) "$PADLOCK_PLACE " else ""
            val titleEnd = prefix.length + project.name.length

            SpannableString("$prefix${project.name}\n$flags").apply {
                if (lock != null) {
                    // The image covers index 0 only, the placeholder. If the drawable cannot be
                    // loaded, lock is null and no prefix is added, so the indexes stay consistent.
                    setSpan(ImageSpan(lock, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                setSpan(ForegroundColorSpan(gold), prefix.length, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), prefix.length, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setItems(labels.toTypedArray()) { _, which -> onPick(projects[which]) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * Opens a Project unless it exceeds the licence's widget or rule page caps,
     * asking first when the Project brings a brand.
     */
    private fun openProject(project: Project) {
        // Read on each call, so the caps checked are those of the current licence.
        val licence = AppAccess.licence(this)

        val widgetCap = licence.maxProjectWidgets
        // A null maxProjectWidgets skips the check; otherwise licence.opens decides, and the
        // message shows the name, widget count, licence label and cap.
        if (widgetCap != null && !licence.opens(project.widgetCount)) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.licence_cap_title)
                .setMessage(getString(
                    R.string.licence_cap_open_message,
                    project.name, project.widgetCount, licence.label(this), widgetCap))
                .setPositiveButton(R.string.action_close, null)
                .show()
            return
        }

        val ruleCap = licence.maxProjectRulePages
        // Rule page caps apply only when Features.logic is on and maxProjectRulePages is non-null.
        if (Features.logic && ruleCap != null && !licence.opensRulePages(project.rulePageCount)) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.licence_rule_cap_title)
                .setMessage(getString(
                    R.string.licence_rule_cap_open_message,
                    project.name, project.rulePageCount, licence.label(this), ruleCap))
                .setPositiveButton(R.string.action_close, null)
                .show()
            return
        }

        // Brand handling runs only after both caps pass, so a capped Project never prompts about
        // its brand.
        when (val offer = BrandingStorage.opening(this, repository, project)) {
            is OpeningBrand.Unchanged -> launch(project)
            is OpeningBrand.Ask -> BrandDialogs.askFirst(
                this,
                offer.brand,
                true,
                { openUnder(offer.brand, project) },
            )
        }
    }

    /** Installs the brand for its first opening, then opens the Project. */
    private fun openUnder(brand: SealedBrand, project: Project) {
        // An IOException stops the opening with a message; the Project is then not launched.
        val firstOpening = try {
            BrandingStorage.takeFirstOpening(this, brand)
        } catch (e: IOException) {
            toast(getString(R.string.brand_install_failed, e.message ?: ""))
            return
        }
        // Branding is refreshed only when takeFirstOpening reports a first opening.
        if (firstOpening) refreshBranding()
        launch(project)
    }

    private fun launch(project: Project) {
        // The id is stored before MainActivity starts, so the header names this Project on return.
        ProjectStorage.rememberLastProject(this, project.id)
        val intent = Intent(this, MainActivity::class.java)
            .putExtra("project_id", project.id)
        startActivity(intent)
    }

    /**
     * mutate gives this drawable its own state, so the tint does not reach other uses of ic_lock.
     * The bounds set the size the ImageSpan draws; at density 2.0 the 14 dp icon is 28 px square.
     */
    private fun padlock(@ColorInt colour: Int): Drawable? =
        AppCompatResources.getDrawable(this, R.drawable.ic_lock)?.mutate()?.let { icon ->
            val size = (PADLOCK_DP * resources.displayMetrics.density).toInt()
            icon.setBounds(0, 0, size, size)
            DrawableCompat.setTint(icon, colour)
            icon
        }

    /** The default name, or the default name numbered from 2 until it is free. */
    private fun suggestName(): String {
        val base = getString(R.string.default_project_name)
        // Names compare in lower case: if the base name and base 2 are taken in any casing, the
        // loop returns base 3.
        val taken = repository.list().map { it.name.lowercase() }.toSet()
        if (base.lowercase() !in taken) return base

        var i = 2
        while ("$base $i".lowercase() in taken) i++
        return "$base $i"
    }

    /**
     * Zero or negative times show a dash. Locale.US fixes the digits, while the time zone is the
     * device default.
     */
    private fun formatDate(epochMs: Long): String =
        if (epochMs <= 0L) "—"
        else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(epochMs))

    private fun toast(message: String) {
        // Long Snackbar on the screen root, used for every error and status message here.
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    /** A successfully read import file, classified before anything is stored. */
    private sealed interface Picked {
        class Panel(val project: Project) : Picked
        class Brand(val text: String) : Picked
    }

    private companion object {
        /** Alpha of rows that have nothing to act on. */
        const val DISABLED_ALPHA = 0.45f

        /** Placeholder character the padlock image is drawn over. */
        const val PADLOCK_PLACE = "\uFFFC"
        /**
         * Padlock edge length in dp, converted to pixels in padlock.
         */
        const val PADLOCK_DP = 14
    }
}
