package com.cynonex.modbusclient

/**
 * Decides whether an alarm message may be sent now.
 *
 * Limits messages per hour, per run and per alarm, and sends at most once per event.
 * The state is held in memory only.
 */
class SmsGovernor(
    private val maxPerHour: Int = MAX_PER_HOUR,
    private val maxPerRun: Int = MAX_PER_RUN,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val lastSentByAlarm = HashMap<String, Long>()
    private val sentEvents = ArrayDeque<String>()
    private val sentAt = ArrayDeque<Long>()
    private var sentThisRun = 0
    var heldBack = 0
        private set

    /** Why this may not send yet, or null if it may. Recording a refusal is separate. */
    fun refuse(alarmId: String, eventId: String, minGapMinutes: Int): String? {
        val at = now()
        prune(at)
        // Checked first, so an event already sent is refused even when every limit has room.
        if (eventId in sentEvents) return "already sent for this occasion"
        if (sentThisRun >= maxPerRun) return "$maxPerRun messages already sent this run"
        // sentAt holds one time per message, pruned to the last hour, so its size is the count for
        // this hour.
        if (sentAt.size >= maxPerHour) return "$maxPerHour messages already sent this hour"
        val gap = minGapMinutes.coerceIn(SmsAction.MIN_GAP_MINUTES, SmsAction.MAX_GAP_MINUTES) * 60_000L
        val last = lastSentByAlarm[alarmId]
        // The gap runs from the last send for this alarm; the default 10 minutes is 600000 ms.
        if (last != null && at - last < gap) {
            return "only ${(at - last) / 60_000} of ${gap / 60_000} minutes since the last one"
        }
        return null
    }

    /** A message was sent for [eventId]. [count] is how many messages went out. */
    fun record(alarmId: String, eventId: String, count: Int = 1) {
        val at = now()
        prune(at)
        lastSentByAlarm[alarmId] = at
        // A count of zero or less still counts as one message.
        repeat(count.coerceAtLeast(1)) { sentAt.addLast(at) }
        sentThisRun += count.coerceAtLeast(1)

        if (eventId !in sentEvents) {
            sentEvents.addLast(eventId)
            // Only the newest 200 events are kept, so an older event would pass the check again.
            while (sentEvents.size > MAX_REMEMBERED_EVENTS) sentEvents.removeFirst()
        }
    }

    fun recordRefusal(count: Int = 1) {
        heldBack += count.coerceAtLeast(1)
    }

    /** Resets the per-run counters. */
    fun endRun() {
        sentThisRun = 0
        heldBack = 0
    }

    fun clear() {
        lastSentByAlarm.clear()
        sentEvents.clear()
        sentAt.clear()
        sentThisRun = 0
        heldBack = 0
    }

    /** Drops send times older than an hour. */
    private fun prune(at: Long) {
        // Times are added in order from now(), so the oldest is first and pruning stops at the
        // first one within the hour.
        while (sentAt.isNotEmpty() && at - sentAt.first() >= HOUR_MS) sentAt.removeFirst()
    }

    companion object {
        private const val HOUR_MS = 60 * 60_000L
        private const val MAX_REMEMBERED_EVENTS = 200

        const val MAX_PER_HOUR = 10

        const val MAX_PER_RUN = 20
    }
}
