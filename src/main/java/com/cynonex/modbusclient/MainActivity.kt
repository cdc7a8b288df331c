/*
 * Runs the screen of one open project: it checks the project id from the launching intent,
 * attaches the designer fragment, and turns the designer's menu callbacks into dialogs, saves,
 * overlays and exports. Flows from MainViewModel are collected only while the activity is started.
 * They drive the trial-over dialog, the rule popup dialogs, the recovery key dialog and the
 * keep-screen-on flag. rulePopupDialogs holds the native dialog for each open popup block, so each
 * new emission is reconciled against it rather than rebuilt. Export asks the licence first and
 * then asks the user to share or save; both paths get their JSON through exportedJson, with the
 * brand choice held in exportBrand.
 */
package com.cynonex.modbusclient

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.cynonex.modbusclient.databinding.ActivityMainBinding
import com.cynonex.modbusclient.project.ProjectStorage
import com.cynonex.modbusclient.ui.ActivationDialog
import com.cynonex.modbusclient.ui.AlarmsFragment
import com.cynonex.modbusclient.ui.DesignLockDialogs
import com.cynonex.modbusclient.ui.DesignerFragment
import com.cynonex.modbusclient.ui.TrafficFragment
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Hosts the designer for one open project: its menu actions, the
 * design-lock and rule-popup dialogs, and the project export.
 */
class MainActivity : AppCompatActivity(), DesignerFragment.MainActivityCallbacks {

    /** The running project, backed by the service. */
    internal val viewModel: MainViewModel by viewModels()

    /**
     * Set in onCreate before anything else; say and every snackbar use binding.root, so none of
     * them may run before inflation.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Export to a file the user picks: the system file picker opens
     * with the export file name pre-filled.
     */
    private val saveToFileLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> uri?.let(::writeExportTo) }

    /**
     * Set / Manage / Lock now / Unlock / Server address / Site
     * phone numbers dialogs. Lazy: built only when first used.
     */
    internal val lockDialogs: DesignLockDialogs by lazy {
        // say is handed in as a function reference, so the lock dialogs report their results in
        // this activity's snackbar.
        DesignLockDialogs(this, viewModel, lifecycleScope, ::say)
    }

    /**
     * The open popups, by block id — kept so the engine's state can be
     * reconciled (new popups shown, withdrawn ones closed).
     */
    private val rulePopupDialogs = mutableMapOf<String, AlertDialog>()

    /** A one-line message in a snackbar. */
    internal fun say(message: String) =
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val id = intent.getStringExtra(EXTRA_PROJECT_ID)
        // open is only called with a non-null id, and a false result is treated the same as a
        // missing extra; finish then return stops the rest of onCreate, so no fragment, window
        // setting or collector is set up.
        if (id == null || !viewModel.open(id)) {
            // No project to open: say so and leave once the note has been seen.
            Snackbar.make(binding.root, R.string.project_missing, Snackbar.LENGTH_LONG)
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) = finish()
                })
                .show()
            return
        }

        // Orientation and full screen are read from the project's settings, so they must come
        // after a successful open.
        applyOrientation()
        applyFullScreen()

        if (savedInstanceState == null) {
            // Config changes (rotation, theme) re-create the activity
            // with the fragment already attached.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, DesignerFragment())
                .commit()
        }

        // Registered with this activity as lifecycle owner and enabled from the start, so it takes
        // every back press while the activity lives.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With an overlay open, back closes it; on the bare
                // editor, back asks before it ends the session.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    confirmLeave()
                }
            }
        })

        // repeatOnLifecycle cancels all four collectors when the activity drops below STARTED and
        // restarts them on the next start, so no dialog is raised while it is in the background.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // The trial has run out: tell the user once.
                    viewModel.trialExpired
                        .filter { it }
                        .collect {
                            // Only true values pass the filter, and trialExpiryShown is called
                            // before the dialog is built.
                            viewModel.trialExpiryShown()
                            showTrialOver()
                        }
                }

                launch {
                    // One dialog per open popup block, reconciled with
                    // the engine's published state.
                    viewModel.rulePopups.collect(::showRulePopups)
                }

                launch {
                    viewModel.recoveryKeyToShow.collect { lockDialogs.showRecoveryKey(it) }
                }

                // While the project runs, the screen stays on.
                viewModel.state.map { it.running }.distinctUntilChanged().collect { running ->
                    if (running) {
                        // Reached only when running changes to true, because of
                        // distinctUntilChanged; offerBatteryExemption itself returns early once it
                        // has asked.
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        offerBatteryExemption()
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so BrandTask.apply is repeated after each return from another
        // screen or app.
        BrandTask.apply(this)
    }

    override fun onDestroy() {
        // A dialog outliving its window leaks.
        rulePopupDialogs.values.forEach(AlertDialog::dismiss)
        rulePopupDialogs.clear()
        lockDialogs.dismissAll()
        super.onDestroy()
    }

    /** Bring the native dialogs in line with what the rules ask open. */
    internal fun showRulePopups(open: Map<String, RulePopup>) {
        // Keys present here but absent from the new map are popups the engine withdrew; the key
        // subtraction builds a new set, so removing entries inside the loop is allowed. For
        // example, dialogs {a, b} and open {b, c} close a, update b and create c.
        for (id in rulePopupDialogs.keys - open.keys) {
            rulePopupDialogs.remove(id)?.dismiss()
        }
        for ((id, popup) in open) {
            val existing = rulePopupDialogs[id]
            // A dialog already shown is updated in place, so a popup whose text changes does not
            // stack a second dialog.
            if (existing != null) {
                existing.setTitle(popup.title)
                existing.setMessage(popup.text)
                continue
            }
            // Both the ok button and cancelling report the dismissal
            // to the engine.
            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle(popup.title)
                .setMessage(popup.text)
                .setPositiveButton(R.string.logic_popup_ok) { _, _ -> closeRulePopup(id) }
                .setOnCancelListener { closeRulePopup(id) }
                .create()
            // Stored under the block id so the next reconcile treats it as existing.
            rulePopupDialogs[id] = dialog
            dialog.show()
        }
    }

    private fun closeRulePopup(blockId: String) {
        // Removed locally first; if the engine's next emission still lists the id, showRulePopups
        // opens a fresh dialog for it.
        rulePopupDialogs.remove(blockId)
        viewModel.dismissRulePopup(blockId)
    }

    /**
     * Re-applies both window choices after the settings change, without recreating the activity.
     */
    override fun onSettingsChanged() {
        applyOrientation()
        applyFullScreen()
    }

    /**
     * The project's full-screen choice, from the settings. Transient
     * system bars: a swipe from the edge shows them for a moment.
     */
    private fun applyFullScreen() {
        val full = viewModel.settings.fullScreen
        val controller = WindowInsetsControllerCompat(window, binding.root)
        // The behaviour is set on every call, before hide, so a swipe reveals the bars only
        // briefly.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (full) controller.hide(WindowInsetsCompat.Type.systemBars())
        else controller.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * The project's orientation choice, from the settings.
     * Follow-the-phone leaves the orientation unspecified.
     */
    private fun applyOrientation() {
        // The when is used as a value with no else, so it must cover every ScreenOrientation to
        // compile.
        requestedOrientation = when (viewModel.settings.orientation) {
            ScreenOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ScreenOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ScreenOrientation.FOLLOW_PHONE -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /** The menu's Save: the whole workspace. A failed write says so. */
    override fun onSaveWorkspace() {
        // saveWorkspace reports success as a Boolean; success gets a short snackbar, failure a
        // long one through say.
        if (viewModel.saveWorkspace()) {
            Snackbar.make(binding.root, R.string.workspace_saved, Snackbar.LENGTH_SHORT).show()
        } else {
            say(getString(R.string.workspace_not_saved))
        }
    }

    override fun onLockDesign() {
        lockDialogs.showSetLock()
    }

    override fun onDesignLock() {
        lockDialogs.showManage()
    }

    override fun onLockDesignNow() {
        lockDialogs.lockNow()
    }

    override fun onUnlockDesign() {
        lockDialogs.showUnlock()
    }

    override fun onServerAddress() {
        lockDialogs.showServerAddresses()
    }

    override fun onSitePhoneNumbers() {
        lockDialogs.showPhoneNumbers()
    }

    /** The menu's Save As; refused while the design is locked. */
    override fun onSaveProjectAs() {
        // designAllowed is checked before the dialog is built, so nothing opens while the design
        // is locked.
        if (!viewModel.designAllowed) {
            say(getString(R.string.design_locked))
            return
        }
        val name = TextInputEditText(this)
        // Prefilled with the current name, or empty when there is no project value; select-all on
        // focus lets typing replace it.
        name.setText(viewModel.project.value?.name ?: "")
        name.setSelectAllOnFocus(true)
        // The dialog does not pad custom views itself.
        val horizontal = (24 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(this).apply {
            setPadding(horizontal, horizontal / 2, horizontal, 0)
            addView(name)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.action_project_save_as)
            .setView(container)
            .setPositiveButton(R.string.action_save) { _, _ ->
                val typed = name.text?.toString() ?: ""
                // null = saved; otherwise the message says why not.
                val message = viewModel.saveAs(typed)
                    ?: getString(R.string.saved_as, typed.trim())
                // saveAs gets the raw typed text, while the success message shows it trimmed.
                Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * The menu's exit takes the same path as back on the bare editor.
     */
    override fun onExitProject() = confirmLeave()

    /**
     * Export the project, by share sheet or to a file, after the licence
     * allows it. The brand choice, when offered, rides along.
     */
    override fun onExportProject() {
        // With no project value there is nothing to export, and the action does nothing.
        val project = viewModel.project.value ?: return
        // The licence check comes first; text turns the refusal into a message for this context.
        val refusal = viewModel.licence.exportRefusal()
        if (refusal != null) {
            say(refusal.text(this))
            return
        }
        // choice is null when no brand option is offered, and then exportBrand ends up false, so
        // the export carries no brand.
        val offer = BrandingStorage.exportOffer(this, project)
        val choice = BrandDialogs.exportChoice(this, offer)
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.action_export_project)
            .setItems(
                arrayOf(
                    getString(R.string.export_share),
                    getString(R.string.export_save_file),
                ),
            ) { _, which ->
                exportBrand = choice?.checked == true
                // exportBrand is read when an item is tapped, not when the dialog opens, so the
                // choice's checked state at that moment counts; index 0 is the first item, share.
                if (which == 0) shareProject() else saveProjectToFile()
            }
        // Added only when an offer exists, so otherwise the dialog holds just the two items.
        if (choice != null) builder.setView(choice.view)
        builder.setNegativeButton(R.string.action_cancel, null).show()
    }

    /**
     * Both overlays go through openOver, so asking for one while the other is shown does nothing.
     */
    override fun onShowTraffic() = openOver(TrafficFragment(), TRAFFIC_TAG)

    override fun onShowAlarms() = openOver(AlarmsFragment(), ALARMS_TAG)

    /**
     * Asks once to exempt the app from battery optimisation, unless it
     * already is.
     */
    internal fun offerBatteryExemption() {
        // The asked flag is written before the dialog shows, so the prompt appears at most once
        // while these preferences are kept, however the user closes it.
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(KEY_BATTERY_ASKED, false)) return
        // A missing power service or an app already exempt returns without setting the flag, so
        // the question can still come on a later run.
        val power = getSystemService(POWER_SERVICE) as? PowerManager ?: return
        if (power.isIgnoringBatteryOptimizations(packageName)) return
        prefs.edit().putBoolean(KEY_BATTERY_ASKED, true).apply()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.battery_title)
            .setMessage(R.string.battery_message)
            .setPositiveButton(R.string.action_battery_settings) { _, _ ->
                runCatching {
                    // runCatching catches the failure when no activity handles the settings
                    // intent, so the tap then does nothing.
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
            .setNegativeButton(R.string.action_not_now, null)
            .show()
    }

    /**
     * The end of the trial run: offers to run again or to enter a
     * licence.
     */
    internal fun showTrialOver() {
        // Features.logic picks which of the two trial messages is shown; both are formatted with
        // the same argument.
        val message = if (Features.logic) R.string.trial_over_message else R.string.trial_over_message_stable
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.trial_over_title)
            .setMessage(getString(message, 15))
            .setPositiveButton(R.string.action_run_again) { _, _ -> viewModel.toggleRun() }
            .setNeutralButton(R.string.gate_licence) { _, _ ->
                ActivationDialog.show(this) { granted ->
                    Snackbar.make(
                        binding.root,
                        getString(R.string.activation_level_done, granted.label(this)),
                        Snackbar.LENGTH_LONG,
                    ).show()
                }
            }
            .setNegativeButton(R.string.action_close, null)
            .show()
    }

    /** One overlay over the designer, one at a time. */
    private fun openOver(fragment: Fragment, tag: String) {
        // The back-stack count enforces one overlay at a time: with any overlay stacked, a new
        // request returns. The tag names the entry that the back handler pops, and the overlay
        // replaces the designer until then.
        if (supportFragmentManager.backStackEntryCount > 0) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack(tag)
            .commit()
    }

    /** Whether the export carries the brand; kept across recreation. */
    private var exportBrand = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that a recreation between the export dialog and the file picker's result still
        // writes with the same brand choice.
        outState.putBoolean(STATE_EXPORT_BRAND, exportBrand)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Defaults to false when the key is absent.
        exportBrand = savedInstanceState.getBoolean(STATE_EXPORT_BRAND, false)
    }

    /** The project as export JSON, or null when refused (the reason is shown). */
    private fun exportedJson(): String? =
        when (val out = viewModel.exportJson(exportBrand) { BrandingStorage.exportText(this).orEmpty() }) {
            is ProjectExport.Written -> out.json
            is ProjectExport.Refused -> {
                // Refused carries its own reason text, which is shown before returning null.
                say(out.reason)
                null
            }
            // A null result from exportJson yields null with no message, so callers simply stop.
            null -> null
        }

    private fun saveProjectToFile() {
        // When exportFileName is null no picker opens; the name only pre-fills the picker, and the
        // user may change it.
        viewModel.exportFileName()?.let { saveToFileLauncher.launch(it) }
    }

    /** Writes the export to the location the picker handed back. */
    private fun writeExportTo(uri: Uri) {
        // The JSON is built only after the picker returns, using exportBrand as it stands then.
        val json = exportedJson() ?: return
        try {
            // toByteArray encodes as UTF-8; use closes the stream even when write throws, and the
            // catch turns any exception into a failure snackbar.
            contentResolver.openOutputStream(uri)
                ?.use { it.write(json.toByteArray()) }
                ?: throw IllegalStateException("no output stream")
            Snackbar.make(binding.root, R.string.export_saved, Snackbar.LENGTH_LONG).show()
        } catch (e: Exception) {
            Snackbar.make(
                binding.root,
                getString(R.string.export_failed, e.message ?: "write error"),
                Snackbar.LENGTH_LONG,
            ).show()
        }
    }

    private fun shareProject() {
        val json = exportedJson()
        val fileName = viewModel.exportFileName()
        // Both values are fetched before the check, so a refusal still shows its reason from
        // exportedJson.
        if (json == null || fileName == null) return
        // The file goes in the export directory under the same name the picker would suggest, so
        // sharing the same project again overwrites it.
        val file = File(ProjectStorage.exportDir(this), fileName)
        try {
            file.writeText(json)
        } catch (e: Exception) {
            Snackbar.make(
                binding.root,
                getString(R.string.export_failed, e.message ?: "write error"),
                Snackbar.LENGTH_LONG,
            ).show()
            return
        }

        // The authority must match a FileProvider registered for this package; the content URI
        // with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the file.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Mail apps read the subject as the message's name.
            putExtra(Intent.EXTRA_SUBJECT, viewModel.project.value?.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A chooser is shown each time instead of a default app being used.
        startActivity(Intent.createChooser(share, getString(R.string.action_export_project)))
    }

    /**
     * Stops the project and leaves. With unsaved changes it asks first:
     * save and close when saving is allowed, otherwise offer Unlock.
     */
    private fun confirmLeave() {
        // The project is stopped before any question, so even Cancel leaves it stopped.
        viewModel.stop()
        // A project with no unsaved changes leaves at once.
        if (!viewModel.dirty.value) {
            finish()
            return
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.unsaved_title)
            .setNegativeButton(R.string.action_discard) { _, _ -> finish() }
            .setNeutralButton(R.string.action_cancel, null)
        // mayBeSaved picks the positive button: Save and close, which stays open when the save
        // fails, or Unlock, which opens the unlock dialog and does not leave.
        if (viewModel.mayBeSaved) {
            dialog.setMessage(R.string.unsaved_message)
                .setPositiveButton(R.string.action_save_and_close) { _, _ ->
                    if (viewModel.saveWorkspace()) finish() else say(getString(R.string.workspace_not_saved))
                }
        } else {
            dialog.setMessage(R.string.unsaved_locked_message)
                .setPositiveButton(R.string.action_unlock) { _, _ -> lockDialogs.showUnlock() }
        }
        dialog.show()
    }

    companion object {
        /**
         * Public so that callers can put the project id in the launching intent.
         */
        const val EXTRA_PROJECT_ID = "project_id"
        private const val ALARMS_TAG = "alarms"
        private const val TRAFFIC_TAG = "traffic"
        private const val STATE_EXPORT_BRAND = "export_brand"
        /**
         * PREFS and KEY_BATTERY_ASKED name the preferences file and the flag that
         * offerBatteryExemption reads and writes.
         */
        private const val PREFS = "tika_panel"
        private const val KEY_BATTERY_ASKED = "battery_asked"
    }
}
