/*
 * Holds an alarm's SMS settings, naming recipients and text by id, and builds a one-line summary
 * by looking those ids up in the given phone and message lists.
 */
package com.cynonex.modbusclient

data class SmsAction(
    val enabled: Boolean = false,
    val firstPhoneId: String = "",
    val secondPhoneId: String = "",
    val messageId: String = "",
    val minGapMinutes: Int = DEFAULT_GAP_MINUTES,
) {
    /** The pause between messages, kept within the allowed range. */
    val gap get() = minGapMinutes.coerceIn(MIN_GAP_MINUTES, MAX_GAP_MINUTES)

    /**
     * Blank ids are dropped and a repeated id is kept once, so picking the same entry twice gives
     * one recipient.
     */
    val phoneIds get() = listOf(firstPhoneId, secondPhoneId).filter { it.isNotBlank() }.distinct()

    fun summary(phones: List<PhoneEntry>, messages: List<MessageEntry>): String {
        if (!enabled) return "Off"
        val numbers = phoneIds.mapNotNull { id -> phones.firstOrNull { it.id == id } }
        val to = when {
            phoneIds.isEmpty() -> "no number chosen"
            // Ids are chosen but none is found in phones; unmatched ids are otherwise skipped.
            numbers.isEmpty() -> "number missing from the book"
            else -> numbers.joinToString(", ") { it.displayName() }
        }
        val text = messages.firstOrNull { it.id == messageId }?.displayTitle() ?: "no message chosen"
        return "$text \u2192 $to"
    }

    companion object {
        const val DEFAULT_GAP_MINUTES = 10
        const val MIN_GAP_MINUTES = 1
        const val MAX_GAP_MINUTES = 24 * 60
    }
}
