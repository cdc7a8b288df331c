/*
 * Checks a tvm program's structure without running it. verify walks each rule's instruction range
 * and checks every instruction through checkInstruction. It also records which instruction indices
 * name each state, timer and counter id, then reports shared ids, overlapping rules and stray
 * probes. maxStack makes one forward pass over a rule, carrying stack depths along fall-through
 * and jump edges with flowTo, using per-opcode effects from stackEffect. Problems are returned as
 * strings and nothing is thrown.
 */
package com.cynonex.modbusclient.logic

/**
 * Static checks on a tvm program: structure, table use, stack depth and cost.
 */
object TvmVerifier {

    /**
     * Accept [program], or return the reasons it was rejected.
     */
    fun verify(program: TvmProgram): List<String> {
        val errors = ArrayList<String>()
        val code = program.code
        val bindings = program.bindingsById

        // bindingsById is a map keyed by id, so when it has fewer entries than the bindings list,
        // two bindings shared an id.
        if (bindings.size != program.bindings.size) errors.add("duplicate variable ids")

        // Instructions using each state, timer and counter, keyed by its id.
        val stateUses = LinkedHashMap<Int, MutableSet<Int>>()
        val timerUses = LinkedHashMap<Int, MutableSet<Int>>()
        val counterUses = LinkedHashMap<Int, MutableSet<Int>>()

        program.rules.forEachIndexed { ruleIndex, rule ->
            val at = "rule ${rule.ruleId}"

            // Rejects empty rules and ranges outside the code table, then skips this rule's
            // instruction and overlap checks, since indexing code would fail.
            if (rule.instructionCount < 1 || rule.firstInstruction < 0 ||
                rule.lastInstruction >= code.size
            ) {
                errors.add("$at: instructions ${rule.firstInstruction}+${rule.instructionCount} outside the code table")
                return@forEachIndexed
            }
            // Only the final slot must be END_RULE; an END_RULE earlier in the rule is not
            // rejected here.
            if (code[rule.lastInstruction].opcode != Op.END_RULE) {
                errors.add("$at: last instruction is not END_RULE")
            }

            for (index in rule.firstInstruction..rule.lastInstruction) {
                val instruction = code[index]
                val bad = checkInstruction(instruction, index, rule, bindings)
                bad.forEach { errors.add("$at @$index: $it") }

                // The three maps span all rules, so an id may be referenced by at most one
                // instruction in the whole program; a sorted set keeps the reported indices
                // ascending.
                when (Op.uses(instruction.opcode)) {
                    Op.Uses.STATE -> stateUses
                    Op.Uses.TIMER -> timerUses
                    Op.Uses.COUNTER -> counterUses
                    else -> null
                }?.getOrPut(instruction.arg0) { sortedSetOf() }?.add(index)
            }

            // Inclusive ranges intersect when each starts no later than the other ends, e.g. rules
            // 0..4 and 4..6 overlap at 4; each pair is reported once, on the later rule.
            for (previous in program.rules.subList(0, ruleIndex)) {
                if (rule.firstInstruction <= previous.lastInstruction &&
                    rule.lastInstruction >= previous.firstInstruction
                ) {
                    errors.add("$at overlaps rule ${previous.ruleId}")
                }
            }
        }

        // For example, timer 3 named at indices 5 and 12 gives "timer 3 is used by 2 instructions
        // (@5, @12)".
        listOf("state" to stateUses, "timer" to timerUses, "counter" to counterUses)
            .forEach { (noun, uses) ->
                uses.filterValues { it.size > 1 }.forEach { (id, at) ->
                    errors.add("$noun $id is used by ${at.size} instructions (@${at.joinToString(", @")})")
                }
            }

        // Probe indices are checked against the whole code table, not against any rule.
        program.probes.forEach { probe ->
            if (probe.instructionIndex !in code.indices) {
                errors.add("probe ${probe.probeId} outside the code")
            }
        }

        return errors
    }

    private fun checkInstruction(
        ins: TvmInstruction,
        index: Int,
        rule: TvmRule,
        bindings: Map<Int, TvmBinding>,
    ): List<String> {
        // An unknown opcode returns at once, so none of the argument checks below run for it.
        if (!Op.isKnown(ins.opcode)) return listOf("unknown opcode ${Op.name(ins.opcode)}")

        val errors = ArrayList<String>()
        val allowed = Op.allowedFlags(ins.opcode)
        // Any bit outside the allowed mask fails, e.g. allowed 1 and flags 3 gives 3 and not 1 =
        // 2, which is non-zero; the message names SOFT when the mask is 1 and VALUE otherwise.
        if (ins.flags != 0 && (allowed == 0 || ins.flags and allowed.inv() != 0)) {
            if (allowed == 0) errors.add("flags must be zero") else
                errors.add("flags other than ${if (allowed == 1) "SOFT" else "VALUE"} must be zero")
        }

        when (Op.uses(ins.opcode)) {
            Op.Uses.NONE -> if (ins.arg0 != 0 || ins.arg1 != 0) errors.add("unused arguments must be zero")
            Op.Uses.ARG1 -> {
                if (ins.arg0 != 0) errors.add("arg0 must be zero")
                if (ins.opcode == Op.PUSH_BOOL && ins.arg1 != 0 && ins.arg1 != 1) errors.add("PUSH_BOOL takes 0 or 1")
            }
            Op.Uses.STATE, Op.Uses.COUNTER, Op.Uses.EVENT ->
                if (ins.arg1 != 0) errors.add("arg1 must be zero")
            // For timer opcodes arg1 carries the timer type, and arg0 is the id collected in
            // timerUses.
            Op.Uses.TIMER -> if (!TvmTimer.isType(ins.arg1)) errors.add("TIMER has no type ${ins.arg1.toUInt()}")
            Op.Uses.VAR -> {
                if (ins.arg1 != 0) errors.add("arg1 must be zero")
                val binding = bindings[ins.arg0]
                if (binding == null) {
                    errors.add("unknown variable ${ins.arg0}")
                } else when (ins.opcode) {
                    Op.LOAD_VAR ->
                        if (binding.access == TvmAccess.WO) errors.add("LOAD_VAR of write-only v${ins.arg0}")
                    Op.SET_OUTPUT ->
                        if (binding.source != TvmSource.FIELD || binding.access == TvmAccess.RO)
                            errors.add("SET_OUTPUT to v${ins.arg0}, which is not a writable field variable")
                    Op.SET_MARKER ->
                        if (binding.source != TvmSource.INTERNAL)
                            errors.add("SET_MARKER to v${ins.arg0}, which is not internal")
                }
            }
            Op.Uses.VAR_AND_MASK -> {
                if (bindings[ins.arg0] == null) errors.add("unknown variable ${ins.arg0}")
                // arg1 is a quality mask; any bit outside TvmQuality.ALL_MASK is rejected.
                if (ins.arg1 and TvmQuality.ALL_MASK.inv() != 0) {
                    errors.add("reserved quality bits set")
                }
            }
            Op.Uses.COUNT -> {
                if (ins.arg1 != 0) errors.add("arg1 must be zero")
                // Jumps are relative to the next instruction: at index 10 with arg0 3 the target
                // is 14, which must stay within the rule.
                val target = index + 1 + ins.arg0
                if (target > rule.lastInstruction) errors.add("jump lands at $target, past the rule")
                if (target < rule.firstInstruction) errors.add("jump lands at $target, before the rule")
            }
            Op.Uses.FUNCTION -> {
                if (ins.arg1 != 0) errors.add("arg1 must be zero")
                // Opcode 40 has functions 1..17, the other function opcodes 1..4.
                val limits = if (ins.opcode == Op.MATH1) 17 else 4
                // Function number zero, negative values and values above the opcode's limit are
                // rejected.
                if (ins.arg0 !in 1..limits) errors.add("${Op.name(ins.opcode)} has no function ${ins.arg0}")
            }
            else -> Unit
        }

        return errors
    }

    /**
     * Largest operand-stack depth any path of the rule can build, or null when an instruction's
     * effect is unknown, the stack would underflow, control leaves the rule, or two paths meet
     * with different depths. A rule with a defined depth cannot underflow.
     */
    fun maxStack(program: TvmProgram, rule: TvmRule): Int? {
        val code = program.code
        // The extra slot lets a jump or fall-through land just past the rule's last instruction,
        // and slot 0 starts empty.
        val depthAt = arrayOfNulls<Int>(rule.instructionCount + 1)
        depthAt[0] = 0
        var maxDepth = 0

        for (slot in 0 until rule.instructionCount) {
            // Slots that no earlier edge has reached are skipped, so their effects never count
            // toward the maximum.
            val depth = depthAt[slot] ?: continue
            val instruction = code[rule.firstInstruction + slot]
            // One instruction with an unknown effect rejects the whole rule.
            val (pops, pushes) = stackEffect(instruction) ?: return null
            if (depth < pops) return null
            // For example, depth 2 with a (2, 1) effect leaves 1.
            val after = depth - pops + pushes
            maxDepth = maxOf(maxDepth, after)

            // JZ_FWD continues at the next slot or at its target, JMP_FWD only at its target.
            when (instruction.opcode) {
                Op.JZ_FWD -> {
                    if (!flowTo(rule, depthAt, slot + 1, after)) return null
                    if (!flowTo(rule, depthAt, slot + 1 + instruction.arg0, after)) return null
                }
                Op.JMP_FWD -> if (!flowTo(rule, depthAt, slot + 1 + instruction.arg0, after)) return null
                // END_RULE has no successor, so nothing flows from it.
                Op.END_RULE -> Unit
                else -> if (!flowTo(rule, depthAt, slot + 1, after)) return null
            }
        }
        return maxDepth
    }

    private fun flowTo(rule: TvmRule, depthAt: Array<Int?>, slot: Int, depth: Int): Boolean {
        // A slot outside 0..instructionCount means control leaves the rule, which makes maxStack
        // return null.
        if (slot < 0 || slot > rule.instructionCount) return false
        val previous = depthAt[slot]
        // Paths may meet only with equal depths; the first path to reach a slot fixes its depth.
        if (previous != null && previous != depth) return false
        depthAt[slot] = depth
        return true
    }

    /** (pops, pushes), or null when the effect is unknown. */
    private fun stackEffect(ins: TvmInstruction): Pair<Int, Int>? {
        // value is 1 only when the VALUE flag is set and the opcode permits it, and it adds one
        // push for opcodes 76 and 77.
        val value = if (ins.flags and Op.VALUE != 0 && Op.allowsValue(ins.opcode)) 1 else 0
        return when (ins.opcode) {
            // The groups below list opcodes by their fixed (pops, pushes); opcodes not listed have
            // no known effect.
            0, 49, 72, Op.END_RULE -> 0 to 0

            1, 2, in 4..8 -> 0 to 1

            48, 64, 65 -> 1 to 0

            in 16..21, 32, 33, in 36..39, 41, 71 -> 2 to 1

            in 22..25, 27, 34, 40, 74, 75 -> 1 to 1

            73 -> 3 to 1

            // The timer's pop count comes from its type, and an invalid type makes the effect
            // unknown.
            76 ->
                if (TvmTimer.isType(ins.arg1)) TvmTimer.operands(ins.arg1) to value + 1 else null
            77 -> 4 to value + 1
            else -> null
        }
    }

    /**
     * Summed cost of the rule's instructions. [typeOf] gives the type for each instruction index;
     * by default none is known.
     */
    fun cost(
        program: TvmProgram,
        rule: TvmRule,
        typeOf: (Int) -> TvmType? = { null },
    ): Int {
        var total = 0
        for (index in rule.firstInstruction..rule.lastInstruction) {
            // typeOf receives the absolute code index rather than the slot within the rule; with
            // the default, every instruction is costed with a null type.
            total += TvmInstruction.cost(program.code[index], typeOf(index))
        }
        return total
    }
}
