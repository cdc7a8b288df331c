package com.cynonex.modbusclient.logic

/**
 * The result of compiling a set of pages.
 */
data class LogicBuild(
    val issues: List<LogicIssue>,
    /** Null: there is nothing to run. */
    val program: TvmProgram?,
    /** pin `field` -> readTag. */
    val fieldTags: Map<Int, String>,
    val outputs: List<CompiledOutput>,
    /** blockId -> compiled block. */
    val blocks: Map<String, CompiledBlock>,
    /** instr -> pageId. */
    val rulePages: Map<Int, String>,
    /** Statistics per rule. */
    val stats: List<RuleStats>,
    /** Tags that the build reads. */
    val readTags: Set<String> = emptySet(),
    /** eid -> compiled event handler. */
    val events: Map<Int, CompiledEvent> = emptyMap(),
    val internalTags: Map<Int, String> = emptyMap(),
    /** Indices of the internal tags written. */
    val internalWrites: Set<Int> = emptySet(),
    /** blockId -> manual-mode tag. */
    val manualTags: Map<String, String> = emptyMap(),
) {
    /**
     * Recomputed on each access, and a single blocking issue makes canRun false.
     */
    val blockingIssues: List<LogicIssue> get() = issues.filter { it.blocking }

    /** The program can be run. */
    val canRun: Boolean get() = program != null && blockingIssues.isEmpty()

    /**
     * Returns every issue on the page, including block-level ones.
     */
    fun issuesFor(pageId: String): List<LogicIssue> = issues.filter { it.pageId == pageId }

    /**
     * Both ids must match exactly.
     */
    fun issuesFor(pageId: String, blockId: String): List<LogicIssue> =
        issues.filter { it.pageId == pageId && it.blockId == blockId }

    companion object {
        /**
         * No program, so canRun is false even with no issues; optional maps and sets keep their
         * empty defaults.
         */
        val EMPTY = LogicBuild(emptyList(), null, emptyMap(), emptyList(), emptyMap(), emptyMap(), emptyList())
    }
}
