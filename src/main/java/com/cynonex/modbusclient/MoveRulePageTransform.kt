package com.cynonex.modbusclient

/** Moves a rule page one step earlier or later, swapping its position with the
 *  neighbouring rule page in execution order. A no-op if the page is missing
 *  or already at an end. */
class MoveRulePageTransform(
    private val earlier: Boolean,
    private val pageId: String,
) : (com.cynonex.modbusclient.project.Project) -> com.cynonex.modbusclient.project.Project {
    override fun invoke(p: com.cynonex.modbusclient.project.Project): com.cynonex.modbusclient.project.Project {
        val rulePages = p.rulePages
        val index = rulePages.indexOfFirst { it.id == pageId }
        val neighbour = if (earlier) index - 1 else index + 1
        // A missing page gives -1; the range check stops the first page moving earlier or the last
        // moving later.
        if (index < 0 || neighbour !in rulePages.indices) return p
        val a = rulePages[index]
        val b = rulePages[neighbour]
        return p.copy(
            pages = p.pages.map { page ->
                when (page.id) {
                    // Only executionOrder values swap, e.g. 3 and 5 become 5 and 3; pages keep
                    // their list positions.
                    a.id -> page.copy(rule = page.rule.copy(executionOrder = b.rule.executionOrder))
                    b.id -> page.copy(rule = page.rule.copy(executionOrder = a.rule.executionOrder))
                    else -> page
                }
            },
        )
    }
}
