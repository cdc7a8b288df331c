package com.cynonex.modbusclient.ui

import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cynonex.modbusclient.Alarm
import com.cynonex.modbusclient.MessageEntry
import com.cynonex.modbusclient.PhoneEntry
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.project.NetworkServer
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** R6/R7: an alarm is defined in its dialog, crossed limits are refused, its SMS is chosen. */
@RunWith(RobolectricTestRunner::class)
class AlarmDialogTest {

    /** The newest dialog, once shown (its save button is wired when it shows). */
    private fun latest(): AlertDialog {
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.text(id: Int, value: String) = findViewById<android.widget.TextView>(id)!!.setText(value)

    private fun AlertDialog.pick(id: Int, position: Int) {
        val field = findViewById<AutoCompleteTextView>(id)!!
        field.onItemClickListener.onItemClick(null, field, position, position.toLong())
    }

    private fun AlertDialog.save() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun definesAnAlarmRefusingCrossedLimitsAndChoosesItsSms() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_TikaModbusClient)
        var saved: Alarm? = null
        val annunciation = Annunciation(
            phones = listOf(PhoneEntry("p1", "Ann", "+100 200")),
            messages = listOf(MessageEntry("m1", "High", "{name} at {value}")),
            hasTelephony = true, mayNotify = { true }, maySendSms = { true }, deviceVolumeIsZero = { false },
            previewSound = {}, stopPreview = {}, requestNotify = null, requestSms = null,
        )
        AlarmDialog.show(activity, null, listOf(NetworkServer.emulator()), emptyList(), { "a9" }, annunciation) { saved = it }
        val alarmDialog = latest()
        // Hex and binary readings are no numbers to compare, so they are not offered.
        val types = alarmDialog.findViewById<AutoCompleteTextView>(R.id.inputDataType)!!.adapter
        assertFalse((0 until types.count).any { types.getItem(it).toString().startsWith("Hex") })

        alarmDialog.text(R.id.inputName, "Level high")
        alarmDialog.findViewById<MaterialSwitch>(R.id.switchUseLow)!!.isChecked = true
        alarmDialog.text(R.id.inputHigh, "80")
        alarmDialog.text(R.id.inputLow, "90")
        alarmDialog.save()
        assertNull(saved)
        assertEquals(activity.getString(R.string.error_limits_crossed),
            alarmDialog.findViewById<TextInputLayout>(R.id.layoutLow)!!.error)

        alarmDialog.findViewById<android.view.View>(R.id.buttonSms)!!.performClick()
        val smsDialog = latest()
        smsDialog.findViewById<MaterialSwitch>(R.id.switchEnabled)!!.isChecked = true
        smsDialog.pick(R.id.inputFirst, 1)
        smsDialog.pick(R.id.inputMessage, 1)
        smsDialog.text(R.id.inputGap, "0")
        smsDialog.save()
        assertEquals(activity.getString(R.string.error_range, 1, 1440),
            smsDialog.findViewById<TextInputLayout>(R.id.layoutGap)!!.error)
        smsDialog.text(R.id.inputGap, "15")
        smsDialog.save()

        alarmDialog.text(R.id.inputLow, "10")
        alarmDialog.save()
        val alarm = saved!!
        assertEquals("a9", alarm.id)
        assertEquals(80.0 to 10.0, alarm.highLimit to alarm.lowLimit)
        assertEquals(listOf("p1"), alarm.sms.phoneIds)
        assertEquals("m1" to 15, alarm.sms.messageId to alarm.sms.minGapMinutes)
        assertFalse(alarmDialog.isShowing)
    }
}
