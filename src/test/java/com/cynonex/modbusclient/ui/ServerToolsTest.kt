package com.cynonex.modbusclient.ui

import android.app.Dialog
import android.content.ClipboardManager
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
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.ProjectStorage
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The tools in the server dialog (Menu → Servers → a server): Test says connected for a live
 * server and refused for a closed port; Scan finds the units the emulator holds, reports the
 * others as misses, and a tapped row copies its unit id.
 */
@RunWith(RobolectricTestRunner::class)
class ServerToolsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Flattens a view tree depth first, each view before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * All texts of a dialog as plain strings, for membership checks.
     */
    private fun texts(dialog: Dialog) = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Clicks the first label with exactly this text, or its nearest ancestor with a click listener
     * when the label itself has none.
     */
    private fun tapText(dialog: Dialog, text: String) =
        views(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text == text }
            .let { label -> generateSequence(label as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }

    @Test
    fun testsTheTypedAddressAndScansTheEmulatorsUnits() {
        // Variables on units 1 and 3 leave unit 2 empty, so scanning 1 to 3 gives exactly one
        // miss.
        val emulator = NetworkServer.emulator(
            listOf(EmulatorVariable("A", unitId = 1, initialValue = "5"), EmulatorVariable("B", unitId = 3, initialValue = "6")),
        )
        val repository = ProjectStorage.repository(app)
        val project = repository.create("Tools")
        // The stored port 1 is never dialled; the port field is overwritten before each Test.
        repository.save(project.copy(servers = listOf(NetworkServer("plc", "PLC", "127.0.0.1", 1), emulator)))
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, project.id)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The emulator is read without pressing Run, and its port is what the PLC dialog is
        // pointed at.
        val port = ViewModelProvider(activity)[MainViewModel::class.java].liveEmulator()!!.port
        shadowOf(Looper.getMainLooper()).idle()

        activity.requireViewById<View>(R.id.buttonMenu).performClick()
        val menu = (latest() as AlertDialog).listView
        shadowOf(menu).performItemClick((0 until menu.adapter.count).first { (menu.adapter.getItem(it) as? Pair<*, *>)?.first == app.getString(R.string.action_manage_servers) })
        shadowOf(Looper.getMainLooper()).idle()
        tapText(latest(), "PLC")
        shadowOf(Looper.getMainLooper()).idle()
        val server = latest()
        server.requireViewById<EditText>(R.id.inputPort).setText(port.toString())

        server.requireViewById<View>(R.id.buttonTest).performClick()
        // The result opens a new dialog, so the server dialog itself is ruled out; the elapsed
        // time after "in" varies and is not matched.
        runUntil { latest() !== server && texts(latest()).any { it.startsWith("Connected to 127.0.0.1:$port in ") } }
        // Binding port 0 takes a free port and use closes the socket at once, leaving a port
        // nobody listens on.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        server.requireViewById<EditText>(R.id.inputPort).setText(closed.toString())
        server.requireViewById<View>(R.id.buttonTest).performClick()
        runUntil { "Connection refused — check IP, port and Wi-Fi" in texts(latest()) }

        server.requireViewById<EditText>(R.id.inputPort).setText(port.toString())
        server.requireViewById<View>(R.id.buttonScan).performClick()
        val scan = latest()
        // Only the upper bound is typed; the expected "2 of 3" shows the range covers units 1 to
        // 3.
        scan.requireViewById<EditText>(R.id.inputTo).setText("3")
        scan.requireViewById<View>(R.id.buttonStart).performClick()
        runUntil { scan.requireViewById<TextView>(R.id.textProgress).text == "Done: 2 of 3 unit IDs answered." }
        val rows = texts(scan)
        // Each answering unit shows its variable's initial value as four hex digits, 5 as 0x0005
        // and 6 as 0x0006, and unit 2 gives exception 0x0B.
        assertTrue(rows.containsAll(listOf("Unit ID 1", "0x0005", "Unit ID 3", "0x0006", "Modbus exception 0x0B - Gateway target device failed to respond")))

        tapText(scan, "Unit ID 3")
        // The tapped row put its unit id, "3", as the first item of the clipboard.
        assertEquals("3", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }
}
