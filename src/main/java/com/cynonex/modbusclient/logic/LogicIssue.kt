package com.cynonex.modbusclient.logic

/** One problem found on a logic page. */
data class LogicIssue(
    val code: IssueCode,
    val pageId: String,
    val blockId: String?,
    val part: IssuePart,
    val index: Int?,
    val message: String,
    val blocking: Boolean,
) {
    /**
     * Error status comes from the code alone, independent of blocking.
     */
    val isError: Boolean get() = code.isError
}
