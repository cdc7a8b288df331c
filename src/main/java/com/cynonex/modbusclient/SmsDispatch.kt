package com.cynonex.modbusclient

/** One SMS to send for an alarm event: the number and the text. */
data class SmsDispatch(
    val alarmId: String,
    val eventId: String,
    val number: String,
    val text: String,
)

/**
 * The texts [sms] sends for [event]: its message from [messages], expanded against the event,
 * once to each chosen number still in [phones]. Empty when no message or no number is found.
 */
fun smsDispatches(
    sms: SmsAction,
    event: AlarmEvent,
    phones: List<PhoneEntry>,
    messages: List<MessageEntry>,
): List<SmsDispatch> {
    val message = messages.firstOrNull { it.id == sms.messageId } ?: return emptyList()
    val text = message.expand(event)
    return sms.phoneIds
        .mapNotNull { id -> phones.firstOrNull { it.id == id } }
        .map { SmsDispatch(alarmId = event.alarmId, eventId = event.eventId, number = it.number, text = text) }
}
