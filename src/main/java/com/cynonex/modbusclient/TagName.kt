package com.cynonex.modbusclient

/**
 * The rules for a tag name: printable ASCII only, with at least one letter or
 * digit. [reject] returns the reason a name is refused, or null if it is fine.
 */
object TagName {
    fun reject(name: String): String? {
        // Space through tilde is printable ASCII, so the first character outside it is quoted in
        // the message.
        val illegal = name.firstOrNull { it !in ' '..'~' }
        if (illegal != null) {
            return "A tag can only use English letters, digits and punctuation — " +
                    "\"$illegal\" cannot"
        }
        // An empty name is refused here too.
        if (name.none { it.isLetterOrDigit() }) return "A tag needs at least one letter or digit"
        return null
    }
}
