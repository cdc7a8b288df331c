package com.cynonex.modbusclient

/**
 * One page-message.
 *
 * Title optional, text required. Placeholders expand against the firing
 * event: {tag} the event's tag name, {name} its name, {value} its value,
 * {page} its page name, {message} the event's own message.
 */
data class MessageEntry(
    val id: String,
    val title: String = "",
    val text: String = "",
) {
    /** Title for a dropdown row or audit line — never empty. */
    fun displayTitle(): String =
        title.trim().ifEmpty { text.trim().take(PREVIEW_LENGTH).ifEmpty { "Message" } }

    /** Placeholders substituted from the firing event; unknowns stay as written. */
    fun expand(event: AlarmEvent): String =
        PLACEHOLDER.replace(text) { match ->
            when (match.groupValues[1].lowercase()) {
                "tag" -> event.tagName
                "name" -> event.name
                "page" -> event.pageName
                "value" -> event.value
                "message" -> event.message
                else -> match.value
            }
        }

    companion object {
        const val MAX_ENTRIES = 20
        const val MAX_TITLE_LENGTH = 30
        const val MAX_TEXT_LENGTH = 140
        /**
         * An untitled row shows at most the first 24 characters of its trimmed text.
         */
        private const val PREVIEW_LENGTH = 24

        /** The placeholders, exactly as written in text. */
        val PLACEHOLDERS = listOf("{name}", "{tag}", "{value}", "{page}", "{message}")

        /**
         * Only letters may sit between the braces, so "{ tag }" and "{tag1}" stay as written; the
         * name is lowercased before matching, so "{Tag}" still expands.
         */
        private val PLACEHOLDER = Regex("\\{([A-Za-z]+)\\}")

        /**
         * The first rule this project's messages break, or null when they
         * hold. Empty text included.
         */
        fun reject(entries: List<MessageEntry>): String? = when {
            entries.size > MAX_ENTRIES -> "A project holds at most $MAX_ENTRIES messages"
            // Rules are checked in this order, so a list that is too long is reported before an
            // empty text. Whitespace-only text counts as empty, and the row is named by its
            // trimmed title or "A row".
            entries.firstOrNull { it.text.trim().isEmpty() }?.let {
                "${it.title.trim().ifEmpty { "A row" }} has no text to send"
            } != null -> "${
                entries.first { it.text.trim().isEmpty() }.title.trim().ifEmpty { "A row" }
            } has no text to send"
            // Lengths are measured after trimming, so leading and trailing spaces never count
            // toward either limit.
            entries.firstOrNull { it.text.trim().length > MAX_TEXT_LENGTH } != null ->
                "A message is at most $MAX_TEXT_LENGTH characters"
            entries.firstOrNull { it.title.trim().length > MAX_TITLE_LENGTH } != null ->
                "A title is at most $MAX_TITLE_LENGTH characters"
            else -> null
        }
    }
}
