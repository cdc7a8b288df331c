/*
 * Two Robolectric tests of the traffic screen, both entered through openTraffic. That helper saves
 * a project, launches the activity, stores it and its view model in the lateinit fields and picks
 * Traffic log from the menu, so those fields are only usable after it. The first test runs an
 * emulator, writes once through an entry widget and stops. It then checks the list, counters,
 * direction row, hex row, filter, share intent and clear against the view model's packet log
 * snapshot. The second points a server at a port with no listener, checks the lamp colour and the
 * connections sheet message, and turns the sheet's only switch on to go offline.
 */
package com.cynonex.modbusclient.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.cynonex.modbusclient.DataType
import com.cynonex.modbusclient.EmulatorVariable
import com.cynonex.modbusclient.MainActivity
import com.cynonex.modbusclient.MainViewModel
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.runUntil
import com.cynonex.modbusclient.WidgetConfig
import com.cynonex.modbusclient.WidgetKind
import com.cynonex.modbusclient.log.PacketDirection
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.ProjectStorage
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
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
 * The traffic screen, opened from the designer's menu: the log of an emulator run (TX/RX rows,
 * writes-only filter, hex, clear, share), and its lamp and connections sheet with the offline
 * switch.
 */
@RunWith(RobolectricTestRunner::class)
class TrafficScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both are set by openTraffic; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    private lateinit var vm: MainViewModel

    /**
     * Runs main-thread work due within the next 300 ms, so dialogs and screens are in place before
     * they are looked up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** Opens a project of [servers] and [widgets], then Menu → Traffic log; returns its screen. */
    private fun openTraffic(servers: List<NetworkServer>, widgets: List<WidgetConfig>): View {
        val repository = ProjectStorage.repository(app)
        val project = repository.create("Traffic")
        repository.save(project.copy(servers = servers, pages = project.pages.mapIndexed { i, p -> if (i == 0) p.copy(widgets = widgets) else p }))
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, project.id)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        vm = ViewModelProvider(activity)[MainViewModel::class.java]
        idle()
        activity.requireViewById<View>(R.id.buttonMenu).performClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The Traffic log row is picked by matching its label to the string resource, not by
        // position.
        val row = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as? Pair<*, *>)?.first == app.getString(R.string.action_show_traffic) }
        shadowOf(menu).performItemClick(row)
        idle()
        return activity.requireViewById(R.id.recyclerPackets)
    }

    @Test
    fun showsFiltersClearsAndSharesTheFrames() {
        val emulator = NetworkServer.emulator(listOf(EmulatorVariable("Level", address = 0, initialValue = "7")))
        val entry = WidgetConfig(id = "level", kind = WidgetKind.ENTRY, tag = "level", serverId = emulator.id, dataType = DataType.INT16)
        val list = openTraffic(listOf(emulator), listOf(entry)) as RecyclerView
        val root = list.rootView
        root.requireViewById<View>(R.id.buttonRun).performClick()
        // The entry widget shows the emulator's initial 7 once polling has reached it.
        runUntil { vm.state.value.widgets["level"]?.value == "7" }
        vm.write("level", "9")
        // Waits until the reply to the FC06 write of 9 to address 0 is logged, with the value as
        // four hex digits, 0009.
        runUntil { vm.packetLog.snapshot().any { it.direction == PacketDirection.RX && it.summary.contains("FC06 write addr 0 = 0009") } }
        // Run is pressed a second time once the write is answered, before the log is read and
        // compared with the list.
        root.requireViewById<View>(R.id.buttonRun).performClick()
        idle()

        val all = vm.packetLog.snapshot()
        // The adapter diffs off the main thread, so its count is waited for.
        runUntil { list.adapter!!.itemCount == all.size }
        // Frames are counted by direction from the same snapshot the list is compared with.
        val tx = all.count { it.direction == PacketDirection.TX }
        val rx = all.count { it.direction == PacketDirection.RX }
        // More than one frame each way shows that polling went on besides the single write.
        assertTrue(tx > 1 && rx > 1)
        // With, say, 5 frames each way, the header reads "TX 5 · RX 5 · errors 0"; the emulator
        // run is expected to produce no errors.
        assertEquals("TX $tx · RX $rx · errors 0", root.requireViewById<TextView>(R.id.textCounters).text.toString())
        // A tall layout makes the list bind enough rows for findViewHolderForAdapterPosition to
        // find the first TX row, which otherwise could be null.
        list.layout(0, 0, 1000, 20000)
        // The index found in the snapshot is used as the adapter position, so the list is expected
        // in snapshot order.
        val row = list.findViewHolderForAdapterPosition(all.indexOfFirst { it.direction == PacketDirection.TX })!!.itemView
        assertEquals("TX →", row.requireViewById<TextView>(R.id.textDirection).text.toString())
        // Raw bytes are shown while the hex switch is untouched.
        assertEquals(View.VISIBLE, row.requireViewById<View>(R.id.rowHex).visibility)

        // Hex off hides the raw bytes; writes only keeps the write frames and the notes.
        root.requireViewById<View>(R.id.switchShowHex).performClick()
        root.requireViewById<View>(R.id.switchWritesOnly).performClick()
        idle()
        list.layout(0, 0, 1000, 20000)
        // With writes only on, the list keeps exactly the entries marked notable.
        runUntil { list.adapter!!.itemCount == all.count { it.notable } }
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.requireViewById<View>(R.id.rowHex).visibility)

        root.requireViewById<View>(R.id.buttonShare).performClick()
        // Share starts a chooser; the send intent is the one wrapped in its EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the log's export, which must carry the write frame.
        assertEquals(vm.packetLog.exportText(), send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("FC06 write addr 0 = 0009"))

        root.requireViewById<View>(R.id.buttonClear).performClick()
        idle()
        // Clearing empties the list and shows the empty label.
        runUntil { list.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, root.requireViewById<View>(R.id.textEmpty).visibility)
    }

    @Test
    fun lampAndSheetShowARefusedServerAndTheOfflineSwitchSuspendsIt() {
        // Binding port 0 takes a free port and use closes it at once, so connecting there is
        // refused.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // A 100 ms poll interval lets the refusal show up quickly.
        val plc = NetworkServer("plc", "PLC", "127.0.0.1", closed, pollIntervalMs = 100)
        val root = openTraffic(listOf(plc), listOf(WidgetConfig(id = "t", kind = WidgetKind.DISPLAY, tag = "t", serverId = plc.id))).rootView
        root.requireViewById<View>(R.id.buttonRun).performClick()
        runUntil { vm.state.value.servers[plc.id]?.isError == true }
        idle()
        val lamp = root.requireViewById<MaterialButton>(R.id.buttonConnection)
        // The lamp's icon tint turns to the error colour once the server is in error.
        assertEquals(activity.getColor(R.color.status_error), lamp.iconTint!!.defaultColor)

        lamp.performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val texts = views(sheet).filterIsInstance<TextView>().map { it.text.toString() }
        // The sheet's texts are passed as the failure message, so a failing run lists what was
        // shown.
        assertTrue(texts.toString(), "Not connected: Connection refused — check IP, port and Wi-Fi" in texts)
        // single() also requires the sheet to hold exactly one switch.
        views(sheet).filterIsInstance<MaterialSwitch>().single().performClick()
        assertTrue(vm.offline)
        // Going offline leaves the server marked Suspended rather than in error.
        assertEquals("Suspended", vm.state.value.servers[plc.id]!!.statusMessage)
        vm.stop()
    }

    /**
     * Flattens a view tree depth first, each view before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
