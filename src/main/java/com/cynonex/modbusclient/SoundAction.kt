/*
 * Holds an alarm's sound settings and renders them as a short summary that uses the clamped
 * volume, not the stored percentage.
 */
package com.cynonex.modbusclient

/** The sound played for an alarm: effect, volume and whether it lasts until acknowledged. */
data class SoundAction(
    val enabled: Boolean = false,
    val effect: AlarmSound = AlarmSound.SIREN,
    val volumePercent: Int = DEFAULT_VOLUME_PERCENT,
    val untilAcknowledged: Boolean = true,
) {
    /**
     * Clamps to 10..100, so a stored 5 shows as 10 and 150 as 100.
     */
    val volume get() = volumePercent.coerceIn(MIN_VOLUME_PERCENT, MAX_VOLUME_PERCENT)

    fun summary(): String = if (!enabled) "Off" else {
        buildString {
            append(effect.label)
            append(" \u00b7 ")
            append(volume)
            append('%')
            if (untilAcknowledged) append(" \u00b7 until acknowledged")
        }
    }

    companion object {
        const val DEFAULT_VOLUME_PERCENT = 80
        const val MIN_VOLUME_PERCENT = 10
        const val MAX_VOLUME_PERCENT = 100
    }
}
