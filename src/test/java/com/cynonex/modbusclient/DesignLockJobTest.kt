/*
 * Drives the designer's project menu as a FREE device, using real imported projects. Helpers open
 * MainActivity on a project, read the menu rows' labels and tap a row by its label. Because key
 * derivation runs off the main thread, each unlock attempt is followed by polling until the dialog
 * reacts. The tests check which menu rows are offered, and that a locked design opens only with
 * the right password or recovery key.
 */
package com.cynonex.modbusclient

import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.cynonex.modbusclient.project.DesignLock
import com.cynonex.modbusclient.project.DesignLockResult
import com.cynonex.modbusclient.project.Project
import com.cynonex.modbusclient.project.ProjectStorage
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Export and the design lock in the designer's menu, as a FREE device: no export, no lock to set, and a locked
 *  design that opens only with its password or recovery key. */
@RunWith(RobolectricTestRunner::class)
class DesignLockJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val repository = ProjectStorage.repository(app)


    /**
     * The project is imported into storage first, so the activity can load it by id.
     */
    private fun designer(project: Project): MainActivity {
        repository.import(project)
        val intent = Intent(app, MainActivity::class.java).putExtra("project_id", project.id)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Opens the project menu and gives its rows' labels with the dialog. */
    private fun menu(activity: MainActivity): Pair<AlertDialog, List<String>> {
        // Idling before and after the tap lets pending UI work finish, so the menu dialog is the
        // latest one shown.
        ShadowLooper.idleMainLooper()
        activity.findViewById<View>(R.id.buttonMenu)!!.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list: ListView = dialog.listView
        // Each label is the string form of an adapter item, with null items read as empty.
        val labels = (0 until list.adapter.count).map { list.adapter.getItem(it)?.toString().orEmpty() }
        return dialog to labels
    }

    private fun tap(dialog: AlertDialog, labels: List<String>, label: Int) {
        // Rows match when their label contains the resource string, not only when they equal it.
        val at = labels.indexOfFirst { it.contains(app.getString(label)) }
        dialog.listView.performItemClick(null, at, at.toLong())
        ShadowLooper.idleMainLooper()
    }

    /** Waits for the key derivation, which runs off the main thread, to report back. */
    private fun settle(done: () -> Boolean) {
        // Polls for up to 200 rounds of 50 ms, about 10 s. If done never holds it returns quietly,
        // and the assertion that follows then fails.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun exportAndSettingALockAreNotOfferedUnderFree() {
        // Under FREE an open design offers save-as but neither export nor setting a lock.
        val (_, labels) = menu(designer(Project.empty("open-1", "Pump", 0L)))
        assertTrue(labels.none { it.contains(app.getString(R.string.action_export_project)) })
        assertTrue(labels.none { it.contains(app.getString(R.string.action_lock_design_menu)) })
        assertTrue(labels.any { it.contains(app.getString(R.string.action_project_save_as)) })
    }

    @Test
    fun aLockedDesignOpensWithItsPasswordOrRecoveryKeyOnly() {
        // The minimum iteration count keeps the derivation short in the test. The Made result
        // carries both the lock and its recovery key.
        val made = DesignLock.make("pump-room", iterations = DesignLock.MIN_ITERATIONS) as DesignLockResult.Made
        val activity = designer(Project.empty("locked-1", "Plant", 0L).copy(designLock = made.lock))

        val (menu, labels) = menu(activity)
        assertTrue(labels.none { it.contains(app.getString(R.string.action_export_project)) })
        tap(menu, labels, R.string.action_unlock_design_menu)
        val unlock = ShadowDialog.getLatestDialog() as AlertDialog
        val password = unlock.findViewById<TextInputEditText>(R.id.inputPassword)!!
        val passwordRow = unlock.findViewById<TextInputLayout>(R.id.layoutPassword)!!

        // "pump-rooms" is one letter off the real password, so the password row must show the
        // wrong-password error.
        password.setText("pump-rooms")
        unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { passwordRow.error != null }
        assertEquals(app.getString(R.string.design_password_wrong), passwordRow.error.toString())

        // The other way in: the recovery key, and a wrong one first.
        unlock.findViewById<View>(R.id.buttonOtherWay)!!.performClick()
        val key = unlock.findViewById<TextInputEditText>(R.id.inputKey)!!
        val keyRow = unlock.findViewById<TextInputLayout>(R.id.layoutKey)!!
        key.setText("0000-0000-0000-0000-0000")
        unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { keyRow.error != null }
        assertEquals(app.getString(R.string.recovery_key_wrong), keyRow.error.toString())
        // A wrong key leaves the dialog open for another attempt.
        assertTrue(unlock.isShowing)

        // The real recovery key closes the dialog once the check reports back.
        key.setText(made.recoveryKey)
        unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !unlock.isShowing }
        assertFalse(unlock.isShowing)
        // Unlocked for this session: the menu offers the design again, still without export.
        val (_, open) = menu(activity)
        assertTrue(open.any { it.contains(app.getString(R.string.action_project_save_as)) })
        assertTrue(open.none { it.contains(app.getString(R.string.action_export_project)) })

        // The same file opens with its password too.
        val again = designer(Project.empty("locked-2", "Plant B", 0L).copy(designLock = made.lock))
        val (menu2, labels2) = menu(again)
        tap(menu2, labels2, R.string.action_unlock_design_menu)
        val unlock2 = ShadowDialog.getLatestDialog() as AlertDialog
        unlock2.findViewById<TextInputEditText>(R.id.inputPassword)!!.setText("pump-room")
        unlock2.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !unlock2.isShowing }
        assertFalse(unlock2.isShowing)
    }
}

