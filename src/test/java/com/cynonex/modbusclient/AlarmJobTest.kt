package com.cynonex.modbusclient

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SmsManager
import com.cynonex.modbusclient.log.PacketDirection
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.ProjectStorage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * R6, R7, R9 while a project runs against the emulator on 127.0.0.1: the alarm is raised, its
 * notification, siren, write and SMS go out, silence and acknowledge act, the history keeps the
 * event, and the panel service runs only while the project does.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmJobTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Lets the engine's loop (on the main looper) and its socket work (on IO threads) go on until [done]. */
    private fun runUntil(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue("not reached", done())
    }

    @Test
    fun alarmIsRaisedAnnouncedAcknowledgedAndKept() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val repository = ProjectStorage.repository(app)
        val project = repository.create("Tanks")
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
        val viewModel = MainViewModel(app)
        assertTrue(viewModel.open(project.id))
        viewModel.toggleRun()
        val panel = shadowOf(app).nextStartedService
        assertEquals(PanelService::class.java.name, panel.component?.className)
        assertEquals(1, panel.getIntExtra("alarms", 0))

        val log = viewModel.packetLog
        runUntil { log.snapshot().any { it.direction == PacketDirection.INFO && it.summary.startsWith("✉") } }
        val event = viewModel.activeAlarms.value.single()
        assertEquals("90", event.value)
        assertEquals(event, viewModel.takeAlarmAnnouncement())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Level high", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Level high: 90", shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams.text)
        runUntil { log.snapshot().any { it.summary.contains("FC06 write addr 1 = 0007") } }
        assertTrue(viewModel.isSounding())

        // Silenced, the siren stays off while the alarm stands; acknowledged, its notification goes.
        viewModel.silenceSiren()
        runUntil { log.snapshot().count { it.direction == PacketDirection.RX } >= 6 }
        assertFalse(viewModel.isSounding())
        viewModel.acknowledgeAlarm(event.eventId)
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(1, log.snapshot().count { it.summary.startsWith("✉") })

        viewModel.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(event.eventId), viewModel.alarmHistory.value.map { it.eventId })
        assertEquals(PanelService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        viewModel.clearAlarmHistory()
        assertTrue(viewModel.alarmHistory.value.isEmpty())
    }
}
