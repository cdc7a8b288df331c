package com.cynonex.modbusclient

/**
 * One row of a list instrument — the label the operator reads, and the value
 * the row stands for in the register.
 */
data class ListItem(
    val label: String,
    val value: Int,
) {
    /** What the row reads as — never empty: a blank label shows the value. */
    fun displayLabel(): String = label.trim().ifEmpty { value.toString() }

    companion object {
        /**
         * Any row past this count is over the limit for a single list instrument.
         */
        const val MAX_PER_WIDGET = 64

        const val MAX_LABEL_LENGTH = 40

        /** The range of a signed 16-bit register. */
        const val MIN_VALUE = -32_768
        const val MAX_VALUE = 32_767

        /**
         * The reason this list cannot be used, or null.
         *
         * An empty list has nothing to press, and two rows on one value leave
         * the list unable to say which row the register is showing.
         */
        fun reject(items: List<ListItem>): String? = when {
            // groupBy keeps first-seen order, so the first repeated value is the one reported. For
            // example, values 1, 2, 1 report "1".
            items.isEmpty() -> "A list needs at least one row"
            else -> items.groupBy { it.value }
                .entries
                .firstOrNull { it.value.size > 1 }
                ?.let { (value, _) ->
                    "Two rows both write $value — the list could not say which one the register is showing"
                }
        }
    }
}
