/*
 * Runs MainActivity under Robolectric on a project saved through the app's own repository, with
 * the emulator server, one phone entry and one message, then adds an alarm from the alarm list.
 * The helpers idle the main looper after each click or save, since the dialogs show and update
 * through it. The alarm form, its sound dialog and its SMS dialog stack up, and each is taken as
 * the newest dialog at that moment. The test ends by checking the saved alarm in the view model
 * and the list's first row.
 */
package com.cynonex.modbusclient.ui

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cynonex.modbusclient.MainActivity
import com.cynonex.modbusclient.MessageEntry
import com.cynonex.modbusclient.PhoneEntry
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.project.NetworkServer
import com.cynonex.modbusclient.project.ProjectStorage
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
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
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * From the alarm list, an alarm is defined in its dialog: crossed limits are refused, its
 * sound is previewed once, its SMS is chosen with the gap checked, and the saved alarm is listed.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmDialogTest {

    /** The newest dialog, once shown (its save button is wired when it shows). */
    private fun latest(): AlertDialog {
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Sets a field's text by id, and the !! fails the test if the field is missing.
     */
    private fun AlertDialog.text(id: Int, value: String) = findViewById<TextView>(id)!!.setText(value)

    /**
     * Calls the drop-down's item click listener directly, as a tap on that row would.
     */
    private fun AlertDialog.pick(id: Int, position: Int) {
        val field = findViewById<AutoCompleteTextView>(id)!!
        field.onItemClickListener.onItemClick(null, field, position, position.toLong())
    }

    private fun AlertDialog.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun AlertDialog.save() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun definesAnAlarmRefusingCrossedLimitsPreviewingItsSoundAndChoosingItsSms() {
        val app = RuntimeEnvironment.getApplication()
        // Every media player reports a 1000 ms duration and no preparation delay, so preparing a
        // tone succeeds without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val players = mutableListOf<MediaPlayer>()
        // Each created player is recorded, so the preview can be checked as one single player.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val repository = ProjectStorage.repository(app)
        val project = repository.create("Tanks")
        repository.save(
            project.copy(
                servers = listOf(NetworkServer.emulator()),
                phoneBook = listOf(PhoneEntry("p1", "Ann", "+100 200")),
                messages = listOf(MessageEntry("m1", "High", "{name} at {value}")),
            ),
        )
        // setup() takes the activity through create, start and resume, with the project id in the
        // extra the activity reads.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PROJECT_ID, project.id),
        ).setup()
        val activity = controller.get()
        activity.requireViewById<View>(R.id.buttonAlarms).performClick()
        ShadowLooper.idleMainLooper()
        activity.requireViewById<View>(R.id.buttonAdd).performClick()
        val alarmDialog = latest()
        // Hex and binary readings are no numbers to compare, so they are not offered.
        val types = alarmDialog.findViewById<AutoCompleteTextView>(R.id.inputDataType)!!.adapter
        assertFalse((0 until types.count).any { types.getItem(it).toString().startsWith("Hex") })

        alarmDialog.text(R.id.inputName, "Level high")
        // Turning on the low limit makes inputLow count. A low of 90 above a high of 80 is the
        // crossed case.
        alarmDialog.findViewById<MaterialSwitch>(R.id.switchUseLow)!!.isChecked = true
        alarmDialog.text(R.id.inputHigh, "80")
        alarmDialog.text(R.id.inputLow, "90")
        // The save is refused: the dialog stays open and the low field shows the crossed-limits
        // error.
        alarmDialog.save()
        assertTrue(alarmDialog.isShowing)
        assertEquals(activity.getString(R.string.error_limits_crossed),
            alarmDialog.findViewById<TextInputLayout>(R.id.layoutLow)!!.error)

        // The preview plays the chosen tone once, and Stop ends it.
        alarmDialog.click(R.id.buttonSound)
        val soundDialog = latest()
        soundDialog.findViewById<MaterialSwitch>(R.id.switchEnabled)!!.isChecked = true
        soundDialog.click(R.id.buttonTest)
        // single() also proves that only one player was created. It is playing and not looping.
        assertTrue(players.single().isPlaying)
        assertFalse(players.single().isLooping)
        soundDialog.click(R.id.buttonStopTest)
        // After Stop the view model reports nothing sounding.
        assertFalse(activity.viewModel.isSounding())
        soundDialog.save()

        alarmDialog.click(R.id.buttonSms)
        val smsDialog = latest()
        smsDialog.findViewById<MaterialSwitch>(R.id.switchEnabled)!!.isChecked = true
        // Position 1 in each drop-down ends up as "p1" and "m1" in the saved alarm, as the final
        // checks show.
        smsDialog.pick(R.id.inputFirst, 1)
        smsDialog.pick(R.id.inputMessage, 1)
        // A gap of 0 falls outside 1 to 1440 minutes and is refused with the range error. 15 is
        // accepted on the next save.
        smsDialog.text(R.id.inputGap, "0")
        smsDialog.save()
        assertEquals(activity.getString(R.string.error_range, 1, 1440),
            smsDialog.findViewById<TextInputLayout>(R.id.layoutGap)!!.error)
        smsDialog.text(R.id.inputGap, "15")
        smsDialog.save()

        // With a low of 10 under the high of 80 the alarm saves and the dialog closes. The alarm
        // keeps the sound and SMS choices made in the inner dialogs.
        alarmDialog.text(R.id.inputLow, "10")
        alarmDialog.save()
        assertFalse(alarmDialog.isShowing)
        val alarm = activity.viewModel.alarms.single()
        assertEquals(80.0 to 10.0, alarm.highLimit to alarm.lowLimit)
        assertTrue(alarm.sound.enabled)
        assertEquals(listOf("p1"), alarm.sms.phoneIds)
        assertEquals("m1" to 15, alarm.sms.messageId to alarm.sms.minGapMinutes)
        // Row 0 of the alarm list shows the new alarm's name as its title.
        val row = activity.requireViewById<RecyclerView>(R.id.recyclerAlarms).findViewHolderForAdapterPosition(0)!!
        assertEquals("Level high", row.itemView.requireViewById<TextView>(R.id.textTitle).text.toString())
        // Ends the view model too, so its emulator and players do not outlive the test.
        controller.destroy()
    }
}
