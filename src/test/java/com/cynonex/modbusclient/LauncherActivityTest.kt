/*
 * Exercises LauncherActivity as the gate's Projects row opens it on a FREE device, reading results
 * from the repository ProjectStorage gives for the application. The tests drive the action rows
 * and the dialogs they raise. Creating checks the name and opens the new project in MainActivity,
 * and removing clears it. Importing takes an exported JSON file through a faked document picker,
 * and the FREE widget cap applies when the project opens. Malformed files, badly sealed brand
 * files and a locked design each get their own handling, and the branding row stays hidden.
 * Helpers fetch the newest dialog after running the main looper, take the project id from the next
 * started activity, and read the last snackbar text.
 */
package com.cynonex.modbusclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cynonex.modbusclient.databinding.ActivityLauncherBinding
import com.cynonex.modbusclient.project.DesignLock
import com.cynonex.modbusclient.project.DesignLockResult
import com.cynonex.modbusclient.project.Project
import com.cynonex.modbusclient.project.ProjectCodec
import com.cynonex.modbusclient.project.ProjectStorage
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The launcher's jobs and the import of a locked design, from the gate's Projects row, as a
 *  FREE device. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built from the same application the activities run in, so assertions read what the launcher
     * stored.
     */
    private val repository = ProjectStorage.repository(app)

    /** The launcher as the gate's Projects row opens it. */
    private fun launcher(): Pair<LauncherActivity, ActivityLauncherBinding> {
        val gate = Robolectric.buildActivity(GateActivity::class.java).setup().get()
        gate.findViewById<View>(R.id.actionProjects)!!.performClick()
        val intent = shadowOf(gate).nextStartedActivity
        // The launcher is built from the very intent the gate's row started, extras included.
        val activity = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
        val root = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        return activity to ActivityLauncherBinding.bind(root)
    }

    private fun latest(): AlertDialog {
        // Dialogs are shown from posted work, so the looper runs before asking for the latest one.
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun opened(activity: Activity): String? {
        // Null when nothing was started; reading it also takes the intent off Robolectric's
        // started list.
        val started = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The extra is read by its literal key, so it must match the key the launcher puts into
        // the intent.
        return started.getStringExtra("project_id")
    }

    @Test
    fun listsCreatesOpensAndRemovesProjects() {
        // One stored project makes the subtitle count 1 and gives a name for the duplicate case
        // below.
        repository.create("Boiler")
        val (activity, launcher) = launcher()
        // The subtitle is the plural count string for one project.
        assertEquals(app.resources.getQuantityString(R.plurals.launcher_project_count, 1, 1),
            launcher.textSubtitle.text.toString())

        // Blank, over-long and duplicate names keep the dialog open with the reason.
        launcher.actionCreate.root.performClick()
        val dialog = latest()
        val name = dialog.findViewById<TextInputEditText>(R.id.inputName)!!
        val layout = dialog.findViewById<TextInputLayout>(R.id.layoutName)!!
        // The cases are whitespace only, 61 characters (one past the 60 limit), and "boiler",
        // which must clash with "Boiler" even though its case differs.
        for ((typed, reason) in listOf(
            "  " to "Project name is required",
            "x".repeat(61) to "At most 60 characters",
            "boiler" to "A project called \"boiler\" already exists",
        )) {
            name.setText(typed)
            // The positive button validates first; on each bad name the dialog must stay open with
            // the reason on its layout.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(reason, layout.error.toString())
            assertTrue(dialog.isShowing)
        }
        name.setText("Pump room")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The new project opens in the designer.
        val created = repository.list().single { it.name == "Pump room" }
        // A valid name creates the project and starts MainActivity with the new project's id.
        assertEquals(created.id, opened(activity))

        // Back on the launcher the last opened project is named.
        Robolectric.buildActivity(LauncherActivity::class.java).setup().get().let {
            assertEquals(app.getString(R.string.launcher_last_opened, "Pump room"),
                it.findViewById<TextView>(R.id.textSubtitle)!!.text.toString())
        }

        // Remove picks a project, asks, and removes it.
        launcher.actionRemove.root.performClick()
        // Remove first shows a pick list of the stored projects.
        val pick = latest()
        // The row index comes from the repository's list order, which the pick list is expected to
        // follow.
        val row = repository.list().indexOfFirst { it.name == "Pump room" }
        pick.listView.performItemClick(null, row, row.toLong())
        // The pick opens a confirmation dialog, and its positive button removes the project.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Boiler"), repository.list().map { it.name })
        // The removed project was the one opened last, so the stored last project id is cleared.
        assertNull(ProjectStorage.lastProjectId(activity))
    }

    /** Hands the import picker [file], as the system picker would. */
    private fun import(activity: LauncherActivity, launcher: ActivityLauncherBinding, file: File) {
        launcher.actionImport.root.performClick()
        // Takes the intent the import row started for a result, so its request can be answered
        // below.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker stands in the started list too; it is not what the test waits for next.
        shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Delivers the file's URI as if the system document picker had returned it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The text of the snackbar the activity shows last. */
    private fun said(activity: Activity): String {
        ShadowLooper.idleMainLooper()
        // Reads the Material snackbar's text view from the activity's views.
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()
    }

    /**
     * Every export writes the same cache file again, so each import reads only the project written
     * last.
     */
    private fun exported(project: Project): File =
        File(app.cacheDir, "export.json").apply { writeText(ProjectCodec.encode(project)) }

    @Test
    fun importsAnExportedProjectUnderAFreeName() {
        // A stored "Pump" makes the imported "Pump" clash, so the import must store it under a
        // free name.
        repository.create("Pump")
        val (activity, launcher) = launcher()
        import(activity, launcher, exported(Project.empty("elsewhere-1", "Pump", 0L)))

        val summary = latest()
        val imported = repository.list().single { it.id == "elsewhere-1" }
        // The imported project keeps its id "elsewhere-1" and is renamed "Pump (2)".
        assertEquals("Pump (2)", imported.name)
        assertTrue(imported.imported)
        // Confirming the import summary opens the imported project.
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("elsewhere-1", opened(activity))

        // A project past the FREE widget cap is refused at opening, with the cap named.
        val big = Project.empty("big-1", "Big", 0L).let { p ->
            p.copy(pages = listOf(p.pages[0].copy(widgets = (1..LICENCE_WIDGET_CAP + 1).map {
                // LICENCE_WIDGET_CAP + 1 widgets of the first kind on the first page put the
                // project one widget past the FREE cap.
                WidgetConfig.create(WidgetKind.entries[0], "w$it", "T$it", 0, 0)
            })))
        }
        import(activity, launcher, exported(big))
        // The over-cap import is still confirmed; the refusal comes when it opens.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val cap = latest().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The refusal message names the project, its widget count (cap + 1), the FREE licence name
        // and the cap.
        assertEquals(app.getString(R.string.licence_cap_open_message, "Big", LICENCE_WIDGET_CAP + 1,
            app.getString(R.string.licence_free), LICENCE_WIDGET_CAP), cap)
        // No designer is started for the refused project.
        assertNull(shadowOf(activity).nextStartedActivity)

        // A file that is no project, and a brand file whose seal fails, are refused with their
        // reasons, and nothing is stored.
        import(activity, launcher, File(app.cacheDir, "bad.json").apply { writeText("{\"name\":\"x\"}") })
        // A JSON object that is not a project is refused with the import_failed message and the
        // parser's reason.
        assertEquals(app.getString(R.string.import_failed, "Not a valid project file"), said(activity))
        import(activity, launcher, File(app.cacheDir, "brand.json").apply {
            // Marked as the brand format, but its seal does not check out, so the brand seal
            // problem is reported.
            writeText("{\"format\":\"hmi-brand\",\"v\":1,\"payload\":\"e30=\",\"seal\":\"AAAA\"}")
        })
        assertEquals(app.getString(R.string.brand_problem_seal), said(activity))
        // Three projects remain (Pump, elsewhere-1 and big-1): the over-cap project was stored,
        // and neither bad file added one.
        assertEquals(3, repository.list().size)
    }

    @Test
    fun aLockedProjectImportsAndStaysLocked() {
        // The cast throws if make returns anything but Made, which fails the test before the
        // import.
        val made = DesignLock.make("pump-room", iterations = DesignLock.MIN_ITERATIONS) as DesignLockResult.Made
        val (activity, launcher) = launcher()
        import(activity, launcher, exported(Project.empty("locked-1", "Plant", 0L).copy(designLock = made.lock)))

        val message = latest().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The import summary must carry the locked-design note.
        assertTrue(message, message.contains(app.getString(R.string.import_locked_note)))
        // The stored project keeps the exported lock unchanged.
        assertEquals(made.lock, repository.load("locked-1")!!.designLock)
    }

    @Test
    fun brandingIsHiddenAndRefusedUnderFreeAndExitCloses() {
        val (activity, launcher) = launcher()
        // Under FREE the branding row is not shown at all.
        assertEquals(View.GONE, launcher.actionBranding.root.visibility)

        val branding = Robolectric.buildActivity(BrandingActivity::class.java).setup().get()
        // Even when started directly, BrandingActivity finishes at once and shows the refusal
        // toast.
        assertTrue(branding.isFinishing)
        assertEquals(app.getString(R.string.licence_refusal_branding), ShadowToast.getTextOfLatestToast())

        launcher.actionExit.root.performClick()
        // Exit finishes the launcher.
        assertTrue(activity.isFinishing)
    }
}
