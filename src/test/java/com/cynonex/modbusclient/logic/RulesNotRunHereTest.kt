package com.cynonex.modbusclient.logic

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.cynonex.modbusclient.MainActivity
import com.cynonex.modbusclient.MainViewModel
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.PageKind
import com.cynonex.modbusclient.project.ProjectStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * With rules switched off in this build, RUN on a project with an enabled rule page
 * says the rules are not run here, and "run anyway" starts without them.
 */
@RunWith(RobolectricTestRunner::class)
class RulesNotRunHereTest {

    @Test
    fun runSaysRulesNotRunHereAndRunsWithoutThem() {
        val app = RuntimeEnvironment.getApplication()
        val repository = ProjectStorage.repository(app)
        // create returns a project with default servers and pages, which the copy below changes.
        val created = repository.create("Plant")
        val rule = Page(id = "rules", name = "Pumps", kind = PageKind.RULE, rule = RuleContent(blocks = listOf(
            LogicBlock("g1", gate = LogicGate.NOT, inputs = listOf(LogicInput(tagId = "x"))))))
        // The device server points at loopback: nothing here may reach the default address.
        val project = repository.save(created.copy(
            servers = created.servers.map { if (it.isEmulator) it else it.copy(host = "127.0.0.1") },
            pages = created.pages + rule,
        ))

        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, project.id)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        activity.findViewById<View>(R.id.buttonRun)!!.performClick()
        // Lets RUN's posted work show its dialog before the dialog is read.
        ShadowLooper.idleMainLooper()

        // The latest dialog is the one RUN opened, and its title is read through AppCompat's
        // alertTitle view.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.title_rules_not_run_here),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        // The positive button starts the run without the rule pages.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        // The same MainViewModel the activity holds, so its run flags are the live ones.
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        assertTrue(viewModel.isRunning)
        assertFalse(viewModel.rulesRunning)
        viewModel.stop()
        // Lets the work posted by stop finish before the test ends.
        ShadowLooper.idleMainLooper()
    }
}
