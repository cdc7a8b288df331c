/*
 * Exercises AndroidAnnunciator and PanelService against Robolectric's shadows of the notification,
 * SMS, media and service frameworks. Each test builds its own annunciator on the test application
 * and grants only the permissions and features it needs. The assertions cover what reaches the
 * system: the posted notification, the sent text, the playing siren and the foreground
 * notification.
 */
package com.cynonex.modbusclient

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The device side of alarms on Robolectric's Android services, and the panel service. */
@RunWith(RobolectricTestRunner::class)
class AnnunciatorTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The title comes from name and the text from message; the other fields are not asserted here.
     */
    private val event = AlarmEvent(alarmId = "a1", name = "Tank high", tagName = "level", pageName = "Tanks",
        message = "Above 80", value = "91", raisedAt = 5_000)

    @Test
    fun postsAndWithdrawsAnAlarmNotification() {
        // mayNotify depends on this grant.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val annunciator = AndroidAnnunciator(app)
        assertTrue(annunciator.mayNotify())
        annunciator.notify(event)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = manager.allNotifications.single()
        assertEquals("Tank high", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Above 80", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Alarm notifications go out on the annunciator's own channel.
        assertEquals(AndroidAnnunciator.ALARM_CHANNEL, posted.channelId)
        // cancelAll withdraws every alarm notification that was posted.
        annunciator.cancelAll()
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun sendsAnSmsOnlyWithTelephonyAndPermission() {
        val annunciator = AndroidAnnunciator(app)
        // With no telephony feature, sendSms gives back the no-modem message string instead of
        // sending.
        assertEquals(app.getString(R.string.sms_error_no_modem), annunciator.sendSms("+100 200", "hello"))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        // With telephony but no SEND_SMS grant, sendSms gives back the no-permission string.
        assertEquals(app.getString(R.string.sms_error_no_permission), annunciator.sendSms("+100 200", "hello"))
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // send reports success as a boolean, and the SmsManager shadow records the number and
        // text.
        assertTrue(annunciator.send("+100 200", "Tank high: 91"))
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("+100 200", sent.destinationAddress)
        assertEquals("Tank high: 91", sent.text)
    }

    @Test
    fun sirenPlaysItsToneKeepsOnReviewAndStops() {
        // A 1000 ms media clip lets the player prepare and reach the started state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val created = mutableListOf<android.media.MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> created += player }
        val annunciator = AndroidAnnunciator(app)
        val sound = SoundAction(enabled = true, effect = AlarmSound.KLAXON)
        annunciator.startSiren("a1@5000", sound)
        // Starting the siren twice for the same event must not create a second player;
        // created.single() below checks this.
        annunciator.startSiren("a1@5000", sound)
        assertEquals("a1@5000", annunciator.soundingFor())
        val player = shadowOf(created.single())
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // The siren loops until it is stopped.
        assertTrue(created.single().isLooping)
        // The KLAXON effect plays the klaxon raw resource.
        assertEquals(R.raw.alarm_klaxon, player.sourceResId)
        annunciator.stopSiren()
        assertNull(annunciator.soundingFor())
        // After stopSiren nothing is reported as sounding, and the player has left the started
        // state.
        assertFalse(player.state == ShadowMediaPlayer.State.STARTED)
    }

    @Test
    fun panelServiceRunsInTheForegroundUntilStopped() {
        // start sends an intent for PanelService; the test then drives that intent through a
        // service controller by hand.
        PanelService.start(app, "Pump house", 2)
        val intent = shadowOf(app).nextStartedService
        assertEquals(PanelService::class.java.name, intent.component?.className)
        // onStartCommand must call startForeground, whose notification is then inspected.
        val controller = Robolectric.buildService(PanelService::class.java, intent).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        // The foreground notification is ongoing, so the user cannot swipe it away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(PanelService.PANEL_CHANNEL, notification.channelId)
        assertEquals(app.getString(R.string.notify_panel_running, "Pump house"),
            notification.extras.getString(Notification.EXTRA_TITLE))
        // stop sends a stop request for the same service class.
        PanelService.stop(app)
        assertEquals(PanelService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        controller.destroy()
        // Destroying the service takes it out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }
}
