/*
 * Drives a whole alarm through the running app on Robolectric. A saved project's emulator holds
 * level at 90 against a high limit of 80, so the first read trips the alarm. The test presses RUN
 * and waits on the packet log and dialogs until the alarm has announced itself. It then silences
 * the siren, acknowledges the event from the alarm list and stops the run. Last, it checks that
 * the event stays in the history until that history is cleared.
 */
package com.cynonex.modbusclient

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.ProjectStorage
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * From the panel: RUN against the emulator on 127.0.0.1 raises the alarm; the bell
 * blinks, the popup shows, the notification, siren, write and SMS go out; Silence stops the siren,
 * acknowledging in the alarm list withdraws the notification, STOP keeps the event in the history,
 * which clears; the panel service runs only while the project does.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmJobTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, so blinking and posted
     * UI work can be observed without real waiting.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the engine's loop (on the main looper) and its socket work (on IO threads) go on until [done]. */
    private fun popup(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .firstOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains("Above 80") == true }

    /**
     * The steps depend on one another: the popup must show before it can be silenced, and RUN must
     * already be on for the second press to stop the service.
     */
    @Test
    fun alarmIsRaisedAnnouncedSilencedAcknowledgedAndKept() {
        // Without these grants the notification and the SMS would not be issued, and the later
        // assertions on both would find nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS)
        // Marks the device as able to send texts, so sending goes past the modem check.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        // Gives every MediaPlayer a 1000 ms clip so the siren can prepare and start under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val players = mutableListOf<MediaPlayer>()
        // Collects each created player, so the test can check that exactly one siren exists.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val repository = ProjectStorage.repository(app)
        val project = repository.create("Tanks")
        // The message template "{name}: {value}" expands to "Level high: 90" for this alarm. The
        // write action targets address 1 with value 7 on the same emulator.
        repository.save(
            project.copy(
                servers = listOf(NetworkServer.emulator(listOf(EmulatorVariable("level", address = 0, initialValue = "90")))),
                alarms = listOf(
                    Alarm(
                        id = "a1", name = "Level high", tagName = "level", serverId = NetworkServer.EMULATOR_ID,
                        highLimit = 80.0, notify = NotifyAction(enabled = true), sound = SoundAction(enabled = true),
                        sms = SmsAction(enabled = true, firstPhoneId = "p1", messageId = "m1"),
                        action = WriteAction(enabled = true, serverId = NetworkServer.EMULATOR_ID, address = 1, value = "7"),
                    ),
                ),
                phoneBook = listOf(PhoneEntry("p1", "Ann", "+100 200")),
                messages = listOf(MessageEntry("m1", "High", "{name}: {value}")),
            ),
        )
        // Opens the activity on the project just saved, found by its id.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, project.id),
        ).setup()
        val activity = controller.get()
        val log = activity.viewModel.packetLog
        activity.requireViewById<View>(R.id.buttonRun).performClick()
        // Pressing RUN must start the panel service.
        assertEquals(PanelService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // The SMS is recognised in the packet log by a summary that starts with the envelope sign.
        runUntil { popup() != null && log.snapshot().any { it.summary.startsWith("✉") } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("Level high: 90", shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams.text)
        // The write action shows as a function 06 write at address 1, with its value printed as
        // four hex digits: 7 becomes 0007.
        runUntil { log.snapshot().any { it.summary.contains("FC06 write addr 1 = 0007") } }
        assertTrue(players.single().isPlaying)
        val bell = activity.requireViewById<MaterialButton>(R.id.buttonAlarms)
        // The bell's tint is read, and then compared after 600 ms of looper time; a different
        // colour shows that the bell blinks.
        val tint = bell.iconTint?.defaultColor
        idle(600)
        assertNotEquals(tint, bell.iconTint?.defaultColor)

        // The popup's neutral button silences the siren, after which the view model reports
        // nothing sounding.
        popup()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertFalse(activity.viewModel.isSounding())

        // The alarm list: acknowledge the active event there, then back to the panel and STOP.
        fun alarms(tab: Int): RecyclerView {
            // Each call reopens the alarm screen from the bell and selects the requested tab
            // before returning its list.
            activity.requireViewById<View>(R.id.buttonAlarms).performClick()
            idle()
            activity.requireViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
            idle()
            return activity.requireViewById(R.id.recyclerAlarms)
        }
        // On tab 1 the first row's edit button acknowledges the standing event, which must also
        // withdraw the notification.
        alarms(tab = 1).findViewHolderForAdapterPosition(0)!!.itemView.requireViewById<View>(R.id.buttonEdit).performClick()
        idle()
        assertTrue(notifications.allNotifications.isEmpty())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // A second RUN press, after going back to the panel, stops the run and with it the panel
        // service.
        activity.requireViewById<View>(R.id.buttonRun).performClick()
        idle()
        assertEquals(PanelService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val list = alarms(tab = 3)
        // Tab 3 still holds the one event after STOP, and only one SMS went out over the whole
        // run.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(1, log.snapshot().count { it.summary.startsWith("✉") })
        // Clearing empties the history list and shows the empty-state text.
        activity.requireViewById<View>(R.id.buttonClearHistory).performClick()
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(activity.requireViewById<View>(R.id.textEmpty).visibility == View.VISIBLE)
        // Ends the view model too, so its emulator and players do not outlive the test.
        controller.destroy()
    }
}
