package com.cynonex.modbusclient.logic

/**
 * Результат компиляции пакета страниц.
 */
data class LogicBuild(
    val issues: List<LogicIssue>,
    /** Null — исполнять нечего. */
    val program: TvmProgram?,
    /** pin `field` -> readTag. */
    val fieldTags: Map<Int, String>,
    val outputs: List<CompiledOutput>,
    /** blockId -> компилированный блок. */
    val blocks: Map<String, CompiledBlock>,
    /** instr -> pageId. */
    val rulePages: Map<Int, String>,
    /** Статистика по правилам. */
    val stats: List<RuleStats>,
    /** Теги, которые читает билд. */
    val readTags: Set<String> = emptySet(),
    /** eid -> компилированный обработчик события. */
    val events: Map<Int, CompiledEvent> = emptyMap(),
    val internalTags: Map<Int, String> = emptyMap(),
    /** Индексы записываемых внутренних тегов. */
    val internalWrites: Set<Int> = emptySet(),
    /** blockId -> тег ручного режима. */
    val manualTags: Map<String, String> = emptyMap(),
) {
    /**
     * Recomputed on each access, and a single blocking issue makes canRun false.
     */
    val blockingIssues: List<LogicIssue> get() = issues.filter { it.blocking }

    /** Программу можно исполнить. */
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
