package com.cynonex.modbusclient

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * The device side of alarms: the siren on the alarm stream, the alarm notifications and the SMS,
 * each on Android's own services.
 *
 * One siren sounds at a time, under the id it was started for. Notifications are posted under
 * the event id, so each event's can be withdrawn on its own.
 */
class AndroidAnnunciator(private val app: Application) {

    private val notifications = NotificationManagerCompat.from(app)

    /** The playing (or played-once) siren, the id it sounds for and the sound it was given. */
    private var player: MediaPlayer? = null
    private var sirenId: String? = null
    private var sirenAction: SoundAction? = null

    /** Players made ready by [preload], one per tone, taken by the first siren that needs it. */
    private val ready = HashMap<AlarmSound, MediaPlayer>()

    /** Event ids with a notification up, so [cancelAll] withdraws only the alarms' own. */
    private val posted = LinkedHashSet<String>()

    /** The device can send text messages at all. */
    fun hasTelephony(): Boolean = app.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    /** Notifications are allowed: switched on, and granted where Android asks (API 33 on). */
    fun mayNotify(): Boolean =
        notifications.areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS))

    fun maySendSms(): Boolean = granted(Manifest.permission.SEND_SMS)

    /** The alarm stream is turned right down, so a siren would not be heard. */
    fun deviceAlarmVolumeIsZero(): Boolean {
        val audio = ContextCompat.getSystemService(app, AudioManager::class.java) ?: return false
        return audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0
    }

    /**
     * Sounds [action]'s tone for [alarmId], replacing whatever sounds now. Asked again for the same
     * id and sound it is left alone, so a review on every poll neither restarts a looping siren
     * nor replays one that plays once. A sound lasting until acknowledged loops.
     */
    fun startSiren(alarmId: String, action: SoundAction) {
        if (alarmId == sirenId && action == sirenAction) return
        stopSiren()
        val next = ready.remove(action.effect) ?: create(action.effect) ?: return
        next.isLooping = action.untilAcknowledged
        val level = action.volume / 100f
        next.setVolume(level, level)
        // A sound played once frees its player; the id stays until stopSiren, so it is not replayed.
        next.setOnCompletionListener { done ->
            if (done === player) {
                done.release()
                player = null
            }
        }
        next.start()
        player = next
        sirenId = alarmId
        sirenAction = action
    }

    /** The id the siren was started for, until it is stopped; null when none. */
    fun soundingFor(): String? = sirenId

    fun stopSiren() {
        player?.let {
            it.stop()
            it.release()
        }
        player = null
        sirenId = null
        sirenAction = null
    }

    /** Posts [event]'s notification; tapping it opens the panel. */
    fun notify(event: AlarmEvent) {
        ensureChannel()
        val where = if (event.pageName.isBlank()) {
            app.getString(R.string.notify_alarm_tag, event.tagName)
        } else {
            app.getString(R.string.notify_alarm_tag_on_page, event.tagName, event.pageName)
        }
        val notification = NotificationCompat.Builder(app, ALARM_CHANNEL)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(event.name)
            .setContentText(event.message)
            .setSubText(where)
            .setStyle(NotificationCompat.BigTextStyle().bigText(event.message))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(event.raisedAt)
            .setShowWhen(true)
            .setContentIntent(openPanel(app))
            .setAutoCancel(true)
            .build()
        notifications.notify(event.eventId, ALARM_NOTIFICATION_ID, notification)
        posted += event.eventId
    }

    /** Withdraws the notification of the event [eventId]. */
    fun cancel(eventId: String) {
        notifications.cancel(eventId, ALARM_NOTIFICATION_ID)
        posted -= eventId
    }

    /** Withdraws every alarm notification, leaving the panel service's own. */
    fun cancelAll() {
        posted.toList().forEach { cancel(it) }
    }

    /** Makes the alarm channel, once; Android keeps it after that. */
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return
        val channel = NotificationChannel(
            ALARM_CHANNEL,
            app.getString(R.string.notify_channel_alarms),
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = app.getString(R.string.notify_channel_alarms_description)
        notifications.createNotificationChannel(channel)
    }

    /** Readies the tones the enabled alarms with a sound will play, so a siren starts at once. */
    fun preload(alarms: List<Alarm>) {
        alarms.filter { it.enabled && it.sound.enabled }
            .map { it.sound.effect }
            .distinct()
            .filter { it !in ready }
            .forEach { effect -> create(effect)?.let { ready[effect] = it } }
    }

    /** Sends [text] to [phone]; true when it was handed to the modem. */
    fun send(phone: String, text: String): Boolean = sendSms(phone, text) == null

    /** Sends [text] to [number]; null when sent, else why not, as the user reads it. */
    fun sendSms(number: String, text: String): String? {
        if (!hasTelephony()) return app.getString(R.string.sms_error_no_modem)
        if (!maySendSms()) return app.getString(R.string.sms_error_no_permission)
        val sms = smsManager() ?: return app.getString(R.string.sms_error_no_modem)
        return try {
            // A text longer than one message goes as its parts, joined again on the phone.
            if (SmsText.segments(text) > 1) {
                sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null)
            } else {
                sms.sendTextMessage(number, null, text, null, null)
            }
            null
        } catch (e: IllegalArgumentException) {
            // SmsManager refuses an empty or malformed destination this way.
            app.getString(R.string.sms_error_bad_number)
        } catch (e: RuntimeException) {
            app.getString(R.string.sms_error_failed)
        }
    }

    /** Stops the siren and frees every player. */
    fun release() {
        stopSiren()
        ready.values.forEach { it.release() }
        ready.clear()
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun smsManager(): SmsManager? =
        if (Build.VERSION.SDK_INT >= 31) app.getSystemService(SmsManager::class.java) else SmsManager.getDefault()

    /** A prepared player of [effect]'s tone on the alarm stream; null when it cannot be loaded. */
    private fun create(effect: AlarmSound): MediaPlayer? {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        return MediaPlayer.create(app, toneOf(effect), attributes, 0)
    }

    companion object {
        const val ALARM_CHANNEL = "alarms"
        private const val ALARM_NOTIFICATION_ID = 1

        /** The tone R.raw.alarm_<key> of [effect]. */
        fun toneOf(effect: AlarmSound): Int = when (effect) {
            AlarmSound.SIREN -> R.raw.alarm_siren
            AlarmSound.TWO_TONE -> R.raw.alarm_two_tone
            AlarmSound.WAIL -> R.raw.alarm_wail
            AlarmSound.BEEP -> R.raw.alarm_beep
            AlarmSound.TRIPLE_BEEP -> R.raw.alarm_triple_beep
            AlarmSound.CHIME -> R.raw.alarm_chime
            AlarmSound.BELL -> R.raw.alarm_bell
            AlarmSound.BUZZER -> R.raw.alarm_buzzer
            AlarmSound.WARBLE -> R.raw.alarm_warble
            AlarmSound.KLAXON -> R.raw.alarm_klaxon
        }

        /**
         * Brings the app's task, with the running panel on top, to the front, as its launcher
         * icon does.
         */
        fun openPanel(context: Context): PendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
