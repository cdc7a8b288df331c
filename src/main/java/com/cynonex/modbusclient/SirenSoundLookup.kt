package com.cynonex.modbusclient

/** Looks up the siren sound of a configured alarm; null when the alarm is
 *  unknown or has no sound. */
class SirenSoundLookup(
    private val configured: Map<String, Alarm>,
) : (String) -> SoundAction? {
    /**
     * Callers cannot tell an unknown alarm from one without sound. A sound that is switched off
     * counts as no sound.
     */
    override fun invoke(alarmId: String): SoundAction? = configured[alarmId]?.sound?.takeIf { it.enabled }
}

/**
 * The event the siren should sound for: the newest of [events] whose alarm [hasSound], that is
 * not yet acknowledged and not [silenced]; null when none is. The newest wins so that a fresh
 * alarm is heard over an older one still standing.
 */
fun sirenFor(events: List<AlarmEvent>, hasSound: (AlarmEvent) -> Boolean, silenced: Set<String>): AlarmEvent? =
    events.lastOrNull { !it.isAcknowledged && it.eventId !in silenced && hasSound(it) }
