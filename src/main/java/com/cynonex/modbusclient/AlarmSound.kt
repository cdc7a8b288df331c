package com.cynonex.modbusclient

/**
 * The sounds an alarm can make.
 */
enum class AlarmSound(val key: String, val label: String) {
    /**
     * SIREN is the fallback for both key and label lookups.
     */
    SIREN("siren",       "Rising siren"),       // default

    TWO_TONE("two_tone", "Two-tone horn"),
    WAIL("wail",         "Wailing siren"),
    BEEP("beep",         "Single beep"),
    TRIPLE_BEEP("triple_beep", "Triple beep"),
    CHIME("chime",       "Chime"),
    BELL("bell",         "Bell"),
    BUZZER("buzzer",     "Buzzer"),
    WARBLE("warble",     "Warble"),
    KLAXON("klaxon",     "Klaxon");

    /**
     * Both lookups are exact and case-sensitive. Changing a key or label makes lookups by the old
     * text return SIREN, not an error.
     */
    companion object {
        /** Unknown keys fall back to [SIREN]. */
        fun fromKeyOrDefault(key: String?): AlarmSound =
            entries.firstOrNull { it.key == key } ?: SIREN

        // Looks a sound up by its label; unknown labels fall back to SIREN.
        fun fromLabel(label: String): AlarmSound =
            entries.firstOrNull { it.label == label } ?: SIREN
    }
}
