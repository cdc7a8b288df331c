/*
 * Each test saves a project through ProjectStorage, opens MainActivity on its id and taps RUN,
 * then polls MainViewModel state with runUntil until the background reads have landed. The
 * emulator test reads the widget text and the connection sheet's lines, then advances the main
 * looper's clock to check that the run is still going. The device test waits for the first reads,
 * then fires three writes through the entry prompt, a bit tap and the slider callback. Those
 * writes reach the device from IO threads, so they are compared as a set.
 */
package com.cynonex.modbusclient

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.cynonex.modbusclient.databinding.CanvasWidgetBinding
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.ProjectStorage
import com.cynonex.modbusclient.stubs.ModbusDevice
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The designer's RUN: the emulator served on a loopback port with its values on
 * the widgets and its cycle time on the connections sheet, and writes from an entry, a bit and a
 * slider reaching the device stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class RunJobTest {

    /**
     * The Application Robolectric creates for this test; the helper and the assertions share it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Saves a project of [servers] with [widgets] on its first page, opens it and taps RUN. */
    private fun run(servers: List<NetworkServer>, widgets: List<WidgetConfig>): Pair<MainActivity, MainViewModel> {
        // The project is created and then saved again with the given servers, and only page 0 gets
        // the widgets; later pages are kept as they were.
        val repository = ProjectStorage.repository(app)
        val project = repository.create("Line")
        repository.save(project.copy(servers = servers, pages = project.pages.mapIndexed { i, p -> if (i == 0) p.copy(widgets = widgets) else p }))
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, project.id)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs the work posted during activity setup, so the project is loaded before RUN is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle()
        activity.requireViewById<View>(R.id.buttonRun).performClick()
        // A provider on the same activity returns the MainViewModel instance the activity already
        // uses, so the test sees the running engine's state.
        return activity to ViewModelProvider(activity)[MainViewModel::class.java]
    }

    /**
     * tag is set to the id, and the tests look views up with findViewWithTag by that same string.
     */
    private fun widget(id: String, kind: WidgetKind, server: String, address: Int, type: DataType = DataType.INT16) =
        WidgetConfig(id = id, kind = kind, tag = id, serverId = server, registerAddress = address, dataType = type)

    /**
     * Collects the text of every TextView under view, depth first; views that are neither TextView
     * nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun emulatorRunShowsValuesAndCycleTimeWithoutATrial() {
        // A single emulated variable, Level at address 0, starts at "42", which the display widget
        // must then show.
        val emulator = NetworkServer.emulator(listOf(EmulatorVariable("Level", address = 0, initialValue = "42")))
        val (activity, vm) = run(listOf(emulator), listOf(widget("level", WidgetKind.DISPLAY, emulator.id, 0)))
        // Waits until the emulator server's state carries a cycleMs; the idle after it lets
        // pending UI updates reach the widget views.
        runUntil { vm.state.value.servers[emulator.id]?.cycleMs != null }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(activity.window.decorView.findViewWithTag("level")).contains("42"))

        activity.requireViewById<View>(R.id.buttonConnection).performClick()
        // The connection sheet is the most recent dialog, and its texts are read from its whole
        // window tree.
        val sheet = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(sheet.toString(), sheet.any { it.startsWith("Emulated, cycle ") })

        // The emulator-only run is exempt from the trial: a quarter of an hour later it still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        assertTrue(vm.isRunning)
        assertFalse(vm.trialExpired.value)
    }

    @Test
    fun entryBitAndSliderWritesReachTheDevice() {
        // use closes the device at the end of the block, even when an assertion throws.
        ModbusDevice().start().use { device ->
            val plc = NetworkServer("plc", "PLC", device.host, device.port, pollIntervalMs = 100)
            val (activity, vm) = run(
                listOf(plc),
                listOf(
                    widget("entry", WidgetKind.ENTRY, plc.id, 3),
                    widget("valve", WidgetKind.BIT_ENTRY, plc.id, 1, DataType.COIL),
                    widget("slider", WidgetKind.SLIDER, plc.id, 4),
                ),
            )
            // Waits until the first reads have filled both the coil and the entry, so the run is
            // polling before any write is made.
            runUntil { vm.state.value.widgets["valve"]?.bit == false && vm.state.value.widgets["entry"]?.value == "103" }
            shadowOf(Looper.getMainLooper()).idle()
            val canvas = activity.window.decorView

            // Clicking the entry opens an AlertDialog prompt; its only TextInputEditText receives
            // the new value before the positive button sends it.
            canvas.findViewWithTag<View>("entry").performClick()
            val prompt = ShadowDialog.getLatestDialog() as AlertDialog
            val input = allViews(prompt.window!!.decorView).filterIsInstance<com.google.android.material.textfield.TextInputEditText>().single()
            input.setText("55")
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The valve was read as false, so a tap writes coil 1 on, which the device records as
            // "CO 1=1".
            canvas.findViewWithTag<View>("valve").performClick()
            (canvas.findViewWithTag<View>("slider").getTag(R.id.widget_binding) as CanvasWidgetBinding).instrument.onValuePicked!!(66.0)

            // The three writes are queued from different widgets and may arrive in any order, so
            // the check waits for the count and then compares sets.
            runUntil { device.writes.size == 3 }
            assertEquals(setOf("HR 3=55", "CO 1=1", "HR 4=66"), device.writes.toSet())
            // Stops the run inside the use block, before the device is closed.
            vm.stop()
        }
    }

    /**
     * Returns view itself followed by all its descendants, depth first.
     */
    private fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()
}
