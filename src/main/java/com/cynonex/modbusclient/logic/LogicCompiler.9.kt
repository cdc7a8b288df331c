package com.cynonex.modbusclient.logic

class LogicCompiler(
    private val tags: Map<String, LogicTag>,
    private val runProfile: LogicProfile,
    private val targetProfile: LogicProfile,
) {

    private val issues = mutableListOf<LogicIssue>()

    private inner class Gen {
        private var counters = 0
        private var latchStates = 0
        private var states = 0
        private var timers = 0
        private val asm = Asm()
        private val bindings = mutableListOf<TvmBinding>()
        private val fieldVar = LinkedHashMap<String, Int>()
        private val internalVar = LinkedHashMap<String, Int>()
        private val internalWrites = LinkedHashSet<Int>()
        private val manualTags = LinkedHashMap<String, String>()
        private val hidden = mutableListOf<Int>()
        private val tvmRules = mutableListOf<TvmRule>()
        private val rulePages = LinkedHashMap<Int, String>()
        private val compiled = LinkedHashMap<String, CompiledBlock>()
        private val outputs = mutableListOf<CompiledOutput>()

        /** The instruction indices each rule occupies, in [tvmRules] order. */
        private val ranges = mutableListOf<IntRange>()
        private val readTags = LinkedHashSet<String>()
        private val events = LinkedHashMap<Int, CompiledEvent>()

        fun finish(rules: List<RuleSource>): LogicBuild {
            val code = asm.resolve()
            val program = TvmProgram(bindings, tvmRules, code, asm.probes)

            val stats = mutableListOf<RuleStats>()
            // A null from maxStack is stored as depth -1, so the check before the capacity checks
            // can still see the failure after the rule is copied.
            val shipped = tvmRules.mapIndexed { index, rule ->
                val depth = TvmVerifier.maxStack(program, rule) ?: -1
                // A rule's cost is the summed cost of the instructions in its range.
                val instrs = ranges[index].sumOf { asm.cost[it] }
                // Every shipped rule needs an entry in rulePages, because getValue throws
                // otherwise.
                stats += RuleStats(rulePages.getValue(rule.ruleId), rule.instructionCount, instrs, depth)
                rule.copy(stackDepth = depth, instructions = instrs)
            }

            // Verification and capacity checks run on the copy that carries the computed stack
            // depths and costs, not on the unverified program.
            val finished = program.copy(rules = shipped)
            val structural = TvmVerifier.verify(finished)
            // On a duplicate pageId the later rule source wins.
            val byPage = rules.associateBy { it.pageId }

            // Any structural fault or unknown stack depth raises one INTERNAL issue, attached to
            // the first rule source, so an empty rules list would throw here.
            if (structural.isNotEmpty() || stats.any { it.maxStack < 0 }) {
                issue(IssueCode.INTERNAL, rules.first(), null, IssuePart.RULE, null,
                    "The compiler produced an invalid program: ${structural.firstOrNull() ?: "unbalanced stack"}")
            }

            val size = Size(
                hiddenSlots = hidden.size,
                fieldVars = fieldVar.size,
                stateSlots = states,
                events = events.size,
                latchStates = latchStates,
                timers = timers,
                counters = counters,
                // Tags that share a point count once.
                internalTags = internalVar.keys.map { tags.getValue(it).point ?: it }.distinct().size,
            )
            // Both profiles are checked against the same sizes and stats, each reporting under its
            // own issue code.
            checkCapacity(runProfile, IssueCode.CAPACITY, finished, stats, size, byPage)
            checkCapacity(targetProfile, IssueCode.TM2802_CAPACITY, finished, stats, size, byPage)

            // Any blocking issue drops the program, while stats, bindings and issues are still
            // returned.
            return LogicBuild(
                issues = issues.toList(),
                program = if (issues.any { it.blocking }) null else finished,
                slotBindings = fieldVar.entries.associate { (field, index) -> index to field },
                outputs = outputs,
                compiledBlocks = compiled,
                rulePages = rulePages,
                ruleStats = stats,
                readTags = readTags,
                events = events,
                hiddenBindings = internalVar.entries.associate { (tag, index) -> index to tag },
                internalWrites = internalWrites.toSet(),
                manualTags = manualTags,
            )
        }
    }

    /** How a tag is used. */
    private enum class How { READ, WRITE, MANUAL }

    private class RawBounds(val low: Float, val lowIncluded: Boolean, val high: Float)

    data class RawConstant(val value: TvmValue, val rounded: Boolean)

    private class Size(
        val hiddenSlots: Int,
        val fieldVars: Int,
        val stateSlots: Int,
        val events: Int,
        val latchStates: Int,
        val timers: Int,
        val counters: Int,
        val internalTags: Int,
    )

    private class StateNumber(
        val value: LogicValue, val part: IssuePart, val what: String,
    )

    private class StepSlots(val value: Int, val isSet: Int)

    private class Use(val tagId: String, val part: IssuePart, val index: Int?, val how: How)

    private class Writer(
        val rule: RuleSource,
        val block: LogicBlock,
        val tagId: String,
        val part: IssuePart,
        val index: Int?,
    )
}
