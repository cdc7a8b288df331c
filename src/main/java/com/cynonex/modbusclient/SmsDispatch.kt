package com.cynonex.modbusclient

/** One SMS to send for an alarm event: the number and the text. */
data class SmsDispatch(
    val alarmId: String,
    val eventId: String,
    val number: String,
    val text: String,
)
