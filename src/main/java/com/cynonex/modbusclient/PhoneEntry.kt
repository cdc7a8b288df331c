package com.cynonex.modbusclient

/**
 * One caller in a project's phone book: who, and the number alarms text.
 *
 * The name is optional; the number is what an SMS is sent to.
 */
data class PhoneEntry(
    val id: String,
    val name: String = "",
    val number: String = "",
) {
    /** Name for a dropdown row or audit line: the name, else the number — never empty. */
    fun displayName(): String = name.trim().ifEmpty { number.trim().ifEmpty { "Phone" } }

    /** The entry in one line: "name · number", or the number alone when there is no name. */
    fun summary(): String =
        if (name.isBlank()) number.trim() else "${name.trim()} \u00b7 ${number.trim()}"

    companion object {
        const val MAX_ENTRIES = 10
        const val MAX_NAME_LENGTH = 30

        /** The fewest and most digits a diallable number holds. */
        private const val MIN_DIGITS = 3
        private const val MAX_DIGITS = 15

        /** Digits with an optional leading +, and spaces, dashes, dots or brackets between them. */
        private val DIALLABLE = Regex("""\+?[0-9 ()\-.]+""")

        /** Whether [number] can be dialled: its characters and its digit count fit a phone number. */
        fun isDiallable(number: String): Boolean {
            val trimmed = number.trim()
            val digits = trimmed.count(Char::isDigit)
            return DIALLABLE.matches(trimmed) && digits in MIN_DIGITS..MAX_DIGITS
        }

        /**
         * The first rule this phone book breaks, or null when it holds: the count, a name too
         * long, a number that cannot be dialled, and a number listed twice (digits compared).
         */
        fun reject(entries: List<PhoneEntry>): String? {
            if (entries.size > MAX_ENTRIES) return "A project holds at most $MAX_ENTRIES numbers"
            entries.firstOrNull { it.name.trim().length > MAX_NAME_LENGTH }?.let {
                return "A name is at most $MAX_NAME_LENGTH characters"
            }
            entries.firstOrNull { !isDiallable(it.number) }?.let {
                return "${it.displayName()} has no number that can be dialled"
            }
            val seen = HashSet<String>()
            entries.firstOrNull { !seen.add(it.number.filter(Char::isDigit)) }?.let {
                return "${it.number.trim()} is listed twice"
            }
            return null
        }
    }
}
