package com.cynonex.modbusclient

/**
 * What an alarm is listening for: the value a tag reads, or its communication.
 */
enum class AlarmWatch(val key: String, val label: String) {
    VALUE("value", "The value it reads"),
    COMMS_LOST("comms", "Loss of communication");

    val isComms: Boolean get() = this == COMMS_LOST

    companion object {
        /**
         * A null or unrecognised key gives VALUE, so the alarm watches the tag's reading.
         */
        fun fromKeyOrDefault(key: String?): AlarmWatch =
            entries.firstOrNull { it.key == key } ?: VALUE

        fun fromLabel(label: String): AlarmWatch =
            entries.firstOrNull { it.label == label } ?: VALUE
    }
}
