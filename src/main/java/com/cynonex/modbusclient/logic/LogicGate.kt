package com.cynonex.modbusclient.logic

/**
 * The gate a block applies to its inputs. [key] is its stable id.
 */
enum class LogicGate(
    val key: String,
    val label: String,
    val minInputs: Int,
    val maxInputs: Int,
    val symbol: String,
    val negated: Boolean,
) {
    /**
     * NAND, NOR and XNOR reuse the symbol of AND, OR and XOR, so only negated tells each pair
     * apart.
     */
    AND("and", "AND", 2, MAX_INPUTS, "&", false),
    OR("or", "OR", 2, MAX_INPUTS, "≥1", false),
    XOR("xor", "XOR", 2, MAX_INPUTS, "=1", false),
    NAND("nand", "NAND", 2, MAX_INPUTS, "&", true),
    NOR("nor", "NOR", 2, MAX_INPUTS, "≥1", true),
    XNOR("xnor", "XNOR", 2, MAX_INPUTS, "=1", true),
    NOT("not", "NOT", 1, 1, "1", true),
    BUF("buf", "BUF", 1, 1, "1", false);

    val takesOneInput: Boolean get() = maxInputs == 1

    fun accepts(count: Int): Boolean = count in minInputs..maxInputs

    /** Coerce an input list to a valid count for this gate (trims extras, pads with empty inputs). */
    fun fitInputs(inputs: List<LogicInput>): List<LogicInput> {
        // Extras beyond maxInputs are dropped. For example, NOT given three inputs keeps only the
        // first.
        val trimmed = inputs.take(maxInputs)
        if (trimmed.size >= minInputs) return trimmed
        // Short lists are padded with empty inputs up to minInputs. An empty list for AND becomes
        // two unset inputs.
        val missing = minInputs - trimmed.size
        return trimmed + List(missing) { LogicInput() }
    }

    companion object {
        /**
         * A null or unknown key yields AND instead of failing.
         */
        fun fromKeyOrDefault(key: String?): LogicGate =
            entries.firstOrNull { it.key == key } ?: AND

        /** Gate with the given label, or AND when none matches. */
        fun fromLabel(label: String): LogicGate =
            entries.firstOrNull { it.label == label } ?: AND
    }
}
