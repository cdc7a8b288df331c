/*
 * Lists each kind of logic validation issue and flags it as an error or a warning through isError.
 */
package com.cynonex.modbusclient.logic

/** Identifies the kind of problem; [isError] is false for warnings. */
enum class IssueCode(val isError: Boolean) {
    /**
     * Every entry from here down to INTERNAL_OVERLAP is an error.
     */
    INPUT_COUNT(true),
    INPUT_UNSET(true),

    /** Error: a mapped tag was removed. */
    TAG_MISSING(true),

    TAG_UNSUPPORTED(true),
    OPERAND_NOT_NUMERIC(true),
    BLOCK_REF_INVALID(true),
    OUTPUT_NOT_WRITABLE(true),
    OUTPUT_VALUE_INVALID(true),
    MULTIPLE_WRITERS(true),
    CAPACITY(true),
    RANGE_INVALID(true),
    INTERNAL(true),
    VALUE_NOT_BIT(true),
    STEP_INVALID(true),
    ACTION_CONFLICT(true),
    TOO_MANY_ACTIONS(true),
    PAGE_MISSING(true),
    SMS_INCOMPLETE(true),
    MESSAGE_EMPTY(true),
    FORMULA_INVALID(true),
    FORMULA_INPUT_UNSET(true),
    FORMULA_TOO_COMPLEX(true),
    CONDITION_INVALID(true),
    PRESET_INVALID(true),
    MODE_TAG_INVALID(true),
    INTERNAL_OVERLAP(true),
    /**
     * From here to the end, every entry is a warning with isError false, so it marks a problem
     * without failing validation.
     */
    TAG_DISABLED(false),
    WIDGET_ALSO_WRITES(false),
    CONSTANT_COMPARISON(false),
    VALUE_ROUNDED(false),
    TM2802_CAPACITY(false),
    INPUT_UNUSED(false),
    PHONE_ONLY(false),
    COMM_UNGUARDED(false),
}
