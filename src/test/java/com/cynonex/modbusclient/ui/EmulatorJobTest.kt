/*
 * Drives the app under Robolectric through the emulator editor of a running project and checks the
 * result in the view model. The project's only server is an emulator with one variable, and its
 * first page holds a display widget on register 5. The test starts a run and walks Menu, the
 * servers list and the emulator row to the editor. There it adds a variable, checking two refusals
 * before a valid save, tests the connection and saves. Each dialog is taken as the one shown last,
 * so the clicks must follow in this order.
 */
package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.cynonex.modbusclient.EmulatorVariable
import com.cynonex.modbusclient.MainActivity
import com.cynonex.modbusclient.MainViewModel
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.runUntil
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.ProjectStorage
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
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

/**
 * The emulator and its test: Menu → Servers → Emulator while running; a variable is refused
 * until its name and motion bounds are valid, saving refills the running bank, and Test reaches
 * the emulator on its loopback port.
 */
@RunWith(RobolectricTestRunner::class)
class EmulatorJobTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper by 100 ms and runs what falls due, so a dialog opened by a click is
     * showing before it is looked up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Flattens a view tree depth first, each view before its children, so labels can be searched
     * anywhere in a dialog window.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Returns the dialog shown last, so a call right after a click gets the dialog that click
     * opened.
     */
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun variablesAreValidatedAndSavingRefillsTheRunningEmulator() {
        // The emulator starts with Level at address 0, which is why its list is later expected as
        // Level then Speed.
        val emulator = NetworkServer.emulator(listOf(EmulatorVariable("Level", address = 0, initialValue = "42")))
        // The widget reads register 5, where no variable exists yet, so it shows 0 until the
        // variable added at address 5 gives it 77.
        val speed = WidgetConfig(id = "speed", kind = WidgetKind.DISPLAY, tag = "speed", serverId = emulator.id, registerAddress = 5)
        val repository = ProjectStorage.repository(app)
        val project = repository.create("Emulated")
        // Only the first page gets the widget; any other page is kept as it is.
        repository.save(project.copy(servers = listOf(emulator), pages = project.pages.mapIndexed { i, p -> if (i == 0) p.copy(widgets = listOf(speed)) else p }))
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, project.id)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        idle()
        activity.requireViewById<View>(R.id.buttonRun).performClick()
        // A value of "0" from the still empty register 5 shows the run has reached the emulator.
        runUntil { vm.state.value.widgets["speed"]?.value == "0" }

        activity.requireViewById<View>(R.id.buttonMenu).performClick()
        val menu = (latest() as AlertDialog).listView
        // Menu rows are adapter items whose first element is the label, so the row is picked by
        // matching the manage servers string, not by position.
        shadowOf(menu).performItemClick((0 until menu.adapter.count).first { (menu.adapter.getItem(it) as? Pair<*, *>)?.first == app.getString(R.string.action_manage_servers) })
        idle()
        // The label itself may not be clickable, so the walk climbs its parents until one has a
        // click listener and clicks that.
        views(latest().window!!.decorView).filterIsInstance<TextView>().first { it.text == NetworkServer.EMULATOR_NAME }
            .let { title -> generateSequence(title as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }
        idle()
        val editor = latest()
        editor.requireViewById<View>(R.id.buttonAdd).performClick()
        idle()
        val variable = latest() as AlertDialog
        // The positive button is kept and clicked again after each correction; a refused save
        // leaves the dialog open.
        val save = variable.getButton(AlertDialog.BUTTON_POSITIVE)
        // A nameless variable is refused on its name; a ramp whose top is not above its bottom on its maximum.
        variable.requireViewById<EditText>(R.id.inputName).setText("")
        save.performClick()
        assertEquals("Name is required", variable.requireViewById<TextInputLayout>(R.id.layoutName).error)
        variable.requireViewById<EditText>(R.id.inputName).setText("Speed")
        variable.requireViewById<EditText>(R.id.inputAddress).setText("5")
        // Passing false sets the motion choice without filtering the drop-down.
        variable.requireViewById<android.widget.AutoCompleteTextView>(R.id.inputMotion).setText("Ramp", false)
        variable.requireViewById<EditText>(R.id.inputMin).setText("50")
        // Min 50 and max 10 give a ramp whose top is below its bottom, refused on the maximum
        // field.
        variable.requireViewById<EditText>(R.id.inputMax).setText("10")
        save.performClick()
        assertEquals("Maximum must be above the minimum", variable.requireViewById<TextInputLayout>(R.id.layoutMax).error)
        // The bad bounds stay in the fields, yet the Fixed save below succeeds, so min and max
        // only block a ramp.
        variable.requireViewById<android.widget.AutoCompleteTextView>(R.id.inputMotion).setText("Fixed", false)
        variable.requireViewById<EditText>(R.id.inputValue).setText("77")
        save.performClick()
        idle()
        assertTrue(!variable.isShowing)
        assertTrue(views(editor.window!!.decorView).filterIsInstance<TextView>().any { it.text == "Speed" })

        // Test reaches the emulator on its loopback port.
        editor.requireViewById<View>(R.id.buttonTest).performClick()
        // The port after the colon is not fixed, so only the prefix is matched.
        runUntil { views(latest().window!!.decorView).filterIsInstance<TextView>().any { it.text.startsWith("Connected to 127.0.0.1:") } }

        // Saving refills the running emulator, so the widget moves from 0 to 77 without a restart.
        editor.requireViewById<View>(R.id.buttonSave).performClick()
        runUntil { vm.state.value.widgets["speed"]?.value == "77" }
        assertEquals(listOf("Level", "Speed"), vm.emulatorServer!!.variables.map { it.name })
        assertNull(vm.state.value.widgets["speed"]!!.error)
        vm.stop()
    }
}
