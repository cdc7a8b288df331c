package com.cynonex.modbusclient

/**
 * Turns the stream of widget readings into alarm events.
 *
 * - An alarm raises on a transition into the condition and clears on a transition
 *   out of it — not on every poll — so each excursion is one event.
 * - A disabled alarm counts as inactive, which closes anything active for it.
 */
class AlarmMonitor {
    private val activeById = LinkedHashMap<String, AlarmEvent>()
    private val past = ArrayDeque<AlarmEvent>()
    // When each comms alarm's link was first seen failing — for the grace period.
    private val silentSince = HashMap<String, Long>()

    /** Alarms still active, in the order they were raised. */
    val active: List<AlarmEvent> get() = activeById.values.toList()

    /** Resolved alarms, newest first. */
    val history: List<AlarmEvent> get() = past.toList().asReversed()

    /** Active and historical alarms that have not been acknowledged, newest first. */
    val unacknowledged: List<AlarmEvent>
        get() = (active + history)
            .filter { !it.isAcknowledged }
            .sortedByDescending { it.raisedAt }

    val activeCount: Int get() = activeById.size

    /**
     * Acknowledges one event by its [AlarmEvent.eventId]. Works whether it is still
     * active or already resolved. Finding nothing to acknowledge is a no-op.
     */
    fun acknowledge(eventId: String, nowMs: Long) {
        // Checks both places because an event lives in exactly one. close copies the event, so an
        // acknowledgement made while active carries into history.
        activeById.entries.firstOrNull { it.value.eventId == eventId }?.let { e ->
            e.setValue(e.value.copy(acknowledgedAt = nowMs))
        }
        val i = past.indexOfFirst { it.eventId == eventId }
        if (i >= 0) past[i] = past[i].copy(acknowledgedAt = nowMs)
    }

    /**
     * Reconciles one round of live [states] with [alarms].
     *
     * Returns the alarms that tripped on THIS update — the edge, not the level. An
     * alarm already active is not returned again.
     */
    fun evaluate(
        alarms: List<Alarm>,
        states: Map<String, WidgetState>,
        nowMs: Long
    ): List<Alarm> {
        val raisedNow = ArrayList<Alarm>()
        val liveIds = LinkedHashSet<String>()
        alarms.filter { it.enabled }.forEach { alarm ->
            liveIds.add(alarm.id)
            val state = states[Alarm.readId(alarm.id)]
            // A blank or non-numeric reading becomes null and is passed to trips as null.
            val value = state?.value?.trim()?.toDoubleOrNull()
            val wasActive = activeById.containsKey(alarm.id)
            // Tripped is the level; only a change from inactive raises a new event.
            val tripped = if (alarm.isComms) commsLost(alarm, state, nowMs)
                          else alarm.trips(value)
            if (tripped) {
                if (!wasActive) {
                    raisedNow.add(alarm)
                    // Fallback order: the alarm's own message, then a comms alarm's error text,
                    // then the condition summary.
                    val message = alarm.message.trim().ifEmpty {
                        val error = state?.error?.trim()
                        if (alarm.isComms && !error.isNullOrEmpty()) error
                        else alarm.conditionSummary()
                    }
                    activeById[alarm.id] = AlarmEvent(
                        alarmId = alarm.id,
                        name = alarm.displayName,
                        tagName = alarm.displayTag,
                        pageName = alarm.livePageName,
                        message = message,
                        // A comms alarm records the error text; any other, the value read.
                        value = (if (alarm.isComms) state?.error else state?.value).orEmpty(),
                        raisedAt = nowMs
                    )
                }
            } else if (wasActive) {
                close(alarm.id, nowMs)
            }
        }
        // Anything active that no longer has an enabled alarm behind it — it was
        // disabled or deleted — is closed.
        activeById.keys.filter { it !in liveIds }.forEach { close(it, nowMs) }
        // Forget the timers of alarms that are gone.
        silentSince.keys.retainAll(liveIds)
        return raisedNow
    }

    // A comms alarm trips once the tag's reads have been failing, or have not yet
    // succeeded, for at least the alarm's grace period.
    private fun commsLost(alarm: Alarm, state: WidgetState?, nowMs: Long): Boolean {
        // A tag that has never read successfully counts as failing, so its grace timer starts on
        // the first round.
        val healthy = state != null && state.error == null && state.successCount > 0L
        if (healthy) {
            silentSince.remove(alarm.id)
            return false
        }
        // Keeps the first failing time across rounds. With a grace of 5000 and failure first seen
        // at 1000, it trips on the first round at 6000 or later. A grace of 0 trips at once.
        val since = silentSince.getOrPut(alarm.id) { nowMs }
        return nowMs - since >= alarm.commsGraceMs
    }

    /** Closes every active alarm. */
    fun stop(nowMs: Long) {
        // Copies the keys first, because close removes entries from the map being iterated.
        activeById.keys.toList().forEach { close(it, nowMs) }
        // Cleared so that after a restart the grace period begins again from scratch.
        silentSince.clear()
    }

    /** Empties the history. Active alarms are untouched. */
    fun clearHistory() {
        past.clear()
    }

    private fun close(alarmId: String, nowMs: Long) {
        // Closing an id that is not active is a no-op.
        val ev = activeById.remove(alarmId) ?: return
        past.addLast(ev.copy(clearedAt = nowMs))
        // Once the history exceeds MAX_HISTORY, the oldest event is dropped. The 501st close
        // evicts the first event.
        while (past.size > MAX_HISTORY) past.removeFirst()
    }

    companion object {
        // The oldest resolved events beyond this many are dropped.
        const val MAX_HISTORY = 500
    }
}
