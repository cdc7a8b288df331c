package com.cynonex.modbusclient

/**
 * One tripping of an [Alarm] — from the moment its condition first held, until it
 * returned to normal. Separate trips of the same alarm are recorded separately, so
 * the history keeps an account of every time it went into alarm.
 */
data class AlarmEvent(
    val alarmId: String,
    // The alarm's name and tag at the time it tripped.
    val name: String,
    val tagName: String,
    val pageName: String = "",
    // The alarm's own message for this trip, or what it would otherwise describe.
    val message: String,
    // The value that tripped it — the live value for a watched tag, or the comms error
    // text for a broken link.
    val value: String,
    val raisedAt: Long,
    // Null while the alarm is still active — it has not yet returned to normal.
    val clearedAt: Long? = null,
    // Time it was acknowledged; null until then.
    val acknowledgedAt: Long? = null
) {
    /**
     * Includes raisedAt so separate trips of one alarm get distinct ids, e.g. "p1@5000" and
     * "p1@9000". Two trips raised in the same millisecond would share an id.
     */
    val eventId: String get() = "$alarmId@$raisedAt"
    /**
     * An event leaves the active map only when close stamps clearedAt, so this matches which list
     * it is in.
     */
    val isActive: Boolean get() = clearedAt == null
    val isAcknowledged: Boolean get() = acknowledgedAt != null
}
