/*
 * Unit tests for the pure alarm rules, with no Android services involved. AlarmMonitor is fed
 * timed readings and builds its active, unacknowledged and history lists. sirenFor picks which
 * event sounds, and smsDispatches expands a message for each phone number. SmsGovernor, on an
 * injected clock, enforces per-event, gap, hourly and per-run limits.
 */
package com.cynonex.modbusclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules alarms rest on: trip and return, comms loss, the siren's choice and the SMS limits. */
class AlarmRulesTest {

    /**
     * The high limit is 80, and the later readings sit on either side of it.
     */
    private val high = Alarm(id = "a1", name = "Tank high", tagName = "level", highLimit = 80.0, message = "{tag} too high")
    /**
     * Builds the reading map under the alarm's read id. A failed read carries no successes and the
     * error text "timeout".
     */
    private fun reading(value: String?, ok: Boolean = true) =
        mapOf(Alarm.readId("a1") to WidgetState(value = value, successCount = if (ok) 1 else 0, error = if (ok) null else "timeout"))

    @Test
    fun valueAlarmRaisesOnceReturnsAndRaisesAgain() {
        val monitor = AlarmMonitor()
        // Exactly 80 does not trip: the value must exceed the limit.
        assertTrue(monitor.evaluate(listOf(high), reading("80"), 1_000).isEmpty())
        // 80.5 raises, and evaluate returns the alarms newly raised on this pass.
        assertEquals(listOf(high), monitor.evaluate(listOf(high), reading("80.5"), 2_000))
        // Still above: the level holds, no second event.
        assertTrue(monitor.evaluate(listOf(high), reading("95"), 3_000).isEmpty())
        // The active event keeps the value that raised it (80.5), not the later 95.
        assertEquals("80.5", monitor.active.single().value)
        // A blank or hex-looking reading is no reading, so it returns the alarm to normal.
        monitor.evaluate(listOf(high), reading("0x0050"), 4_000)
        assertTrue(monitor.active.isEmpty())
        assertEquals(4_000L, monitor.history.single().clearedAt)
        // The alarm raises again at 5000, giving the event id "a1@5000": alarm id, an at sign,
        // then the raise time.
        assertEquals(1, monitor.evaluate(listOf(high), reading("81"), 5_000).size)
        // Acknowledging a1@5000 leaves only the earlier a1@2000 unacknowledged.
        monitor.acknowledge("a1@5000", 6_000)
        assertEquals(listOf("a1@2000"), monitor.unacknowledged.map { it.eventId })
        // Disabling the alarm closes what is active for it.
        monitor.evaluate(listOf(high.copy(enabled = false)), reading("99"), 7_000)
        assertTrue(monitor.active.isEmpty())
        // The first history entry carries the 6000 acknowledgement. Since a1@2000 was never
        // acknowledged, that entry is a1@5000, so history lists newer events first.
        assertEquals(6_000L, monitor.history.first().acknowledgedAt)
    }

    @Test
    fun commsAlarmTripsAfterGraceAndNeverOnAHealthyLink() {
        // The comms alarm watches for failed reads, with a 5 second grace period.
        val comms = high.copy(watch = AlarmWatch.COMMS_LOST, commsGraceSeconds = 5)
        val monitor = AlarmMonitor()
        // Ten successful reads in a row never trip a comms alarm.
        repeat(10) { assertTrue(monitor.evaluate(listOf(comms), reading("1"), it * 1_000L).isEmpty()) }
        // The first failure arrives at 20000, long after the last success at 9000, yet nothing
        // trips. The grace period is therefore timed from the first failure: 24999 is still 4999
        // ms in, and 25000 reaches the full 5 s.
        assertTrue(monitor.evaluate(listOf(comms), reading(null, ok = false), 20_000).isEmpty())
        assertTrue(monitor.evaluate(listOf(comms), reading(null, ok = false), 24_999).isEmpty())
        assertEquals(listOf(comms), monitor.evaluate(listOf(comms), reading(null, ok = false), 25_000))
        // A comms event's value is the read error text.
        assertEquals("timeout", monitor.active.single().value)
        // One healthy read clears the comms event.
        monitor.evaluate(listOf(comms), reading("1"), 26_000)
        assertTrue(monitor.active.isEmpty())
    }

    @Test
    fun sirenSoundsForTheNewestStandingEventWithAnEnabledSound() {
        val loud = high.copy(id = "a2", sound = SoundAction(enabled = true))
        val quiet = high.copy(id = "a3", sound = SoundAction(enabled = false))
        // The lookup gives a sound only for alarms whose sound is enabled, so a3 maps to null.
        val lookup = SirenSoundLookup(listOf(high, loud, quiet).associateBy { it.id })
        assertNull(lookup("a3"))
        fun event(id: String, at: Long, ack: Long? = null) =
            AlarmEvent(alarmId = id, name = id, tagName = "t", message = "", value = "", raisedAt = at, acknowledgedAt = ack)
        val hasSound = { e: AlarmEvent -> lookup(e.alarmId) != null }
        // a3 has no sound, so only the two a2 events compete, and the newer one (a2@2) wins.
        val events = listOf(event("a2", 1), event("a2", 2), event("a3", 3))
        assertEquals("a2@2", sirenFor(events, hasSound, emptySet())?.eventId)
        // Event ids in the third argument are passed over, leaving a2@1.
        assertEquals("a2@1", sirenFor(events, hasSound, setOf("a2@2"))?.eventId)
        // An acknowledged event cannot sound, and a soundless one does not either, so nothing is
        // chosen.
        assertNull(sirenFor(listOf(event("a2", 1, ack = 5), event("a3", 3)), hasSound, emptySet()))
    }

    @Test
    fun smsDispatchesExpandTheMessageForEachNumberStillInTheBook() {
        val event = AlarmEvent(alarmId = "a1", name = "Tank high", tagName = "level", pageName = "Tanks",
            message = "over 80", value = "91", raisedAt = 7)
        val phones = listOf(PhoneEntry("p1", "Ann", "+100 200"), PhoneEntry("p2", "", "300 400"))
        // The template uses every known placeholder plus {other}, which survives into the sent
        // text unchanged.
        val messages = listOf(MessageEntry("m1", "High", "{name}: {tag} on {page} = {value} ({message}) {other}"))
        // The second phone id "gone" is not in the phone book, so only p1 yields a dispatch.
        val sms = SmsAction(enabled = true, firstPhoneId = "p1", secondPhoneId = "gone", messageId = "m1")
        val out = smsDispatches(sms, event, phones, messages)
        assertEquals(listOf(SmsDispatch("a1", "a1@7", "+100 200", "Tank high: level on Tanks = 91 (over 80) {other}")), out)
        // p2 has a blank name but still counts, which gives two dispatches.
        assertEquals(2, smsDispatches(sms.copy(secondPhoneId = "p2"), event, phones, messages).size)
        // With no message chosen, no dispatch is produced.
        assertTrue(smsDispatches(sms.copy(messageId = ""), event, phones, messages).isEmpty())
    }

    @Test
    fun governorKeepsTheGapTheHourAndTheRunLimits() {
        var now = 0L
        // The governor reads its time from now, so the test can move the clock by assigning to it.
        val governor = SmsGovernor(now = { now })
        assertNull(governor.refuse("a1", "e1", minGapMinutes = 10))
        governor.record("a1", "e1")
        // The same alarm and event are refused after one record, whatever the gap.
        assertEquals("already sent for this occasion", governor.refuse("a1", "e1", 10))
        now = 9 * 60_000L
        // A new event for a1 at 9 minutes is refused against a 10 minute gap, and allowed at
        // exactly 10.
        assertEquals("only 9 of 10 minutes since the last one", governor.refuse("a1", "e2", 10))
        now = 10 * 60_000L
        assertNull(governor.refuse("a1", "e2", 10))
        // Ten messages within the hour fill it; an hour after the first, there is room again.
        governor.record("b", "e3", count = 9)
        assertEquals("10 messages already sent this hour", governor.refuse("c", "e4", 1))
        now = 60 * 60_000L
        // At minute 60 the minute-0 message has left the hour, which leaves 9 and room for one
        // more.
        assertNull(governor.refuse("c", "e4", 1))
        governor.record("c", "e4", count = 10)
        // The run total is now 1 + 9 + 10 = 20. Three hours on, the hour is empty, but the run
        // limit still refuses.
        now = 3 * 60 * 60_000L
        assertEquals("20 messages already sent this run", governor.refuse("d", "e5", 1))
        governor.recordRefusal(2)
        // Refusals are only counted as held back; they do not alter the limits.
        assertEquals(2, governor.heldBack)
        governor.endRun()
        // Ending the run resets the run count, so d is allowed again.
        assertNull(governor.refuse("d", "e5", 1))
    }
}
