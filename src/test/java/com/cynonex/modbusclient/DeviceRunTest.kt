/*
 * Drives the RUN path end to end under Robolectric against a local Modbus TCP device. Each test
 * stores a project whose one server points at the device, opens it in MainActivity, taps RUN and
 * then watches the state of MainViewModel. One test waits for the display and the entry to show
 * the device's register values. The other jumps the main looper's clock by 15 minutes and expects
 * the run to be stopped, with the trial dialog shown.
 */
package com.cynonex.modbusclient

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.ProjectStorage
import com.cynonex.modbusclient.stubs.ModbusDevice
import java.time.Duration
import org.junit.After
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
 * RUN from the designer against a Modbus TCP device on 127.0.0.1 (the stand-in in
 * stubs/) as the FREE licence, so under the 15-minute trial. Writes to the device: RunJobTest.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRunTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test, so each test starts its own device here, and
     * closeDevice stops it after that test.
     */
    private val device = ModbusDevice().start()

    @After
    fun closeDevice() = device.close()

    /** Lets the engine (main looper) and its socket work (IO threads) go on until [done]. */
    /** Opens a project of a display at HR 1 and an entry at HR 2 on the device, and taps RUN. */
    private fun runOnDevice(): MainViewModel {
        val repository = ProjectStorage.repository(app)
        val project = repository.create("Plant")
        // The server takes the device's host and port, so the engine polls that local device every
        // 200 ms.
        val server = NetworkServer(id = "plc", name = "PLC", host = device.host, port = device.port, pollIntervalMs = 200)
        val display = WidgetConfig(id = "w1", kind = WidgetKind.DISPLAY, tag = "level", serverId = "plc", unitId = device.unitId, registerAddress = 1)
        val entry = WidgetConfig(id = "w2", kind = WidgetKind.ENTRY, tag = "setpoint", serverId = "plc", unitId = device.unitId, registerAddress = 2)
        repository.save(
            project.copy(
                servers = listOf(server),
                pages = project.pages.mapIndexed { i, page -> if (i == 0) page.copy(widgets = listOf(display, entry)) else page },
            ),
        )
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, project.id)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs what the activity posted while starting, so the RUN button is ready before the
        // click.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<android.view.View>(R.id.buttonRun)!!.performClick()
        // The provider hands back the view model the activity already holds, because both read the
        // activity's store, so the test sees the state the RUN click started.
        return ViewModelProvider(activity)[MainViewModel::class.java]
    }

    @Test
    fun readsTheDevice() {
        val viewModel = runOnDevice()
        assertTrue(viewModel.isRunning)
        // Passes once register 1 reads 101 on the display and register 2 reads 102 on the entry.
        runUntil { viewModel.state.value.widgets["w1"]?.value == "101" && viewModel.state.value.widgets["w2"]?.value == "102" }
    }

    @Test
    fun trialStopsADeviceRunAfterFifteenMinutesAndSaysSo() {
        val viewModel = runOnDevice()
        // Waits for a first read, so the run is live before the clock moves.
        runUntil { viewModel.state.value.widgets["w1"]?.value != null }
        // Advances the paused main looper's clock by 15 minutes and fires everything scheduled up
        // to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        // Runs what the stop posted in turn, such as the dialog.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(viewModel.isRunning)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.trial_over_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }
}
