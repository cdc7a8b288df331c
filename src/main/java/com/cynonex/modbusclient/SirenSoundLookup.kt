package com.cynonex.modbusclient

/** Looks up the siren sound of a configured alarm; null when the alarm is
 *  unknown or has no sound. */
class SirenSoundLookup(
    private val configured: Map<String, Alarm>,
) : (String) -> SoundAction? {
    /**
     * Callers cannot tell an unknown alarm from one without sound.
     */
    override fun invoke(alarmId: String): SoundAction? = configured[alarmId]?.sound
}
