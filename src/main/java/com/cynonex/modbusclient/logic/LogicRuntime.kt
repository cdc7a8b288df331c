package com.cynonex.modbusclient.logic

import com.cynonex.modbusclient.MemoryImage

/**
 * Runs one compiled logic program scan by scan and tracks the writes, stores
 * and events it asks for.
 */
class LogicRuntime(
    val build: LogicBuild,
    /** Tags by id. */
    private val tags: Map<String, LogicTag> = emptyMap(),
    sources: List<RuleSource> = emptyList(),
) {
    companion object {
        const val SCAN_PERIOD_MS = 100L
        const val RETRY_MS = 1_000L
        const val VALUE_OUTPUT_PERIOD_MS = 1_000L

        /**
         * An accepted write that never answers would otherwise hold its output in
         * flight forever, and every later command on it would be dropped. When the
         * answer is this late, assume it is gone.
         */
        const val IN_FLIGHT_TIMEOUT_MS = 5_000L

        /**
         * The message a programmed output carries while Manual holds its block.
         * It is not a failure.
         */
        const val MANUAL_NOT_WRITTEN = "Manual — not written"

        fun describe(fault: TvmFault): String = when (fault.kind) {
            TvmFaultKind.RANGE -> "A value did not fit: ${fault.detail}"
            TvmFaultKind.MATH -> "A calculation gave no number"
            TvmFaultKind.DIV_ZERO -> "Division by zero"
            TvmFaultKind.TYPE -> "Type mismatch: ${fault.detail}"
            else -> fault.toString()
        }
    }

    /**
     * Throws IllegalArgumentException when the build has no program.
     */
    private val program = requireNotNull(build.program) { "no program to run" }
    private val vm = TikaVm(program)
    private val outputs = build.outputs.associateBy { it.varId }
    private val outputsOfBlock = build.outputs.groupBy { it.blockId }
    private val writes = HashMap<Int, OutputState>()
    private val everReady = HashSet<String>()
    private val pendingEvents = ArrayList<CompiledEvent>()

    // ── Manual ──
    // The bound Bool tag of every Manual block.
    private val manualTagOf: Map<String, String> =
        LinkedHashMap<String, String>().apply {
            putAll(build.manualTags.filterValues(String::isNotEmpty))
            // Outputs may carry a manual tag of their own for their block.
            for (output in build.outputs) {
                // putIfAbsent keeps the tag from manualTags when both name one for the block.
                if (output.manualTagId.isNotEmpty()) putIfAbsent(output.blockId, output.manualTagId)
            }
        }
    private val modes = HashMap<String, Boolean>()

    // ── Internal tags ──
    private val internalVarOf: Map<String, Int> =
        build.internalTags.entries.associate { (varId, tagId) -> tagId to varId }
    private val lastStored = HashMap<Int, TvmValue>()
    private val storedMessages = HashMap<Int, String>()
    private val pendingStores = LinkedHashMap<Int, LogicStore>()
    private val pendingWithdrawals = ArrayList<LogicWrite>()

    // Targets each block asked to write in its page's last committed scan.
    private val requested = HashMap<String, Set<String>>()
    private val targetsOf: Map<String, List<Target>> = run {
        val sourceBlocks = HashMap<Pair<String, String>, LogicBlock>()
        for (source in sources) {
            // Keyed by page and block id, so equal block ids on different pages do not collide.
            for (block in source.content.blocks) sourceBlocks[source.pageId to block.id] = block
        }
        build.blocks.mapValues { (id, compiled) ->
            sourceBlocks[compiled.pageId to id]?.let { targetsOf(it) }
                // No source handy: fall back to the outputs we know we write.
                ?: (outputsOfBlock[id] ?: emptyList()).map(CompiledOutput::tagId).distinct()
                    .map { Target(it, holds = true) }
        }
    }

    /** Whether this program reads or writes memory words. */
    val usesMemory: Boolean = build.internalTags.isNotEmpty() ||
        manualTagOf.values.any { tags[it]?.internal == true }

    /**
     * Advance one scan: sample inputs, run, and report the writes to send.
     * [sample] is called at most once per tag per scan. [memory] is the current
     * memory map, or null when none is available; internal tags are then read
     * from the VM.
     */
    fun scan(nowMs: Long, memory: MemoryImage? = null, sample: (String) -> TvmSample): List<LogicWrite> {
        // Every tag a scan consults is sampled once, before the machine runs.
        val samples = HashMap<String, TvmSample>()
        // The Manual toggles and the field tags share this cache, so a tag used for both is
        // sampled once and gives one value.
        val once: (String) -> TvmSample = { tagId -> samples.getOrPut(tagId) { sample(tagId) } }
        val frozen = build.fieldTags.mapValues { (_, tagId) -> once(tagId) }
        // Memory is loaded into the VM first, so this scan computes from the current memory map.
        if (memory != null) importInternal(memory)
        // Modes are decided before the machine runs, so a block that enters Manual this scan
        // already has its write outputs held back below.
        decideModes(memory, once)

        val scan = vm.scan(nowMs) { varId -> frozen[varId] }
        scans++
        val sent = ArrayList<LogicWrite>()
        for ((varId, value) in scan.outputs) {
            val output = outputs[varId] ?: continue
            // Read outputs keep going out while their block is in Manual; only write outputs are
            // held.
            if (!output.reading && isManual(output.blockId)) continue
            val state = writes.getOrPut(varId) { OutputState() }
            // An accepted write that never answers is treated as lost once it
            // is too old; until then the output waits.
            if (state.inFlight != null) {
                if (nowMs - state.inFlightAtMs < IN_FLIGHT_TIMEOUT_MS) continue
                state.inFlight = null; state.inFlightWrite = null
                state.lastWritten = null
                // Counting the timeout as a failure makes the retry wait RETRY_MS: sent at 1000,
                // timed out at a scan at 6000, resent no sooner than 7000.
                state.failedAtMs = nowMs
                state.failed = true
                state.message = "No answer to the last write"
            }
            // After a failure or a Manual exit, lastWritten is null, so any value counts as
            // changed and is sent again.
            val changed = state.lastWritten != value
            // A failed write is retried no sooner than RETRY_MS; a read output
            // is sent again no sooner than RETRY_MS after the last send.
            val failedRecently = state.failedAtMs?.let { nowMs - it < RETRY_MS } == true
            val lastSent = state.lastSentAtMs
            val readSentRecently = output.reading &&
                lastSent != null && nowMs - lastSent < RETRY_MS
            // An unchanged write output is repeated every refreshSeconds, if set.
            val refresh = !output.reading && !changed && output.refreshSeconds > 0 &&
                nowMs - state.lastWriteAtMs >= output.refreshSeconds * 1000L
            if (failedRecently || readSentRecently || (!changed && !refresh)) continue
            // Sequences start at 1 and only grow, so with ignoreUpTo at 0 no answer is ignored
            // until the first mode switch.
            val write = LogicWrite(varId, output.tagId, value, ++sequence)
            state.inFlight = write.sequence
            state.inFlightWrite = write
            state.inFlightAtMs = nowMs
            state.lastSentAtMs = nowMs
            // unanswered outlives the timeout below, which clears only inFlight, so entering
            // Manual can still withdraw a write that timed out.
            state.unanswered = write
            sent += write
        }

        // Fired events, in fire order.
        for (event in scan.events) build.events[event.eventId]?.let { pendingEvents += it }
        exportInternal(scan.markers)

        // Pages whose rules committed this scan.
        val committedPages = HashSet<String>()
        for (rule in scan.committed) build.rulePages[rule]?.let { committedPages += it }
        // Every faulting rule must have a page in rulePages, or getValue throws. If several rules
        // fault on one page, only one description is kept.
        val faults = scan.faults.mapValues { (_, fault) ->
            describe(fault)
        }.mapKeys { build.rulePages.getValue(it.key) }

        val blocks = LinkedHashMap<String, BlockLive>()
        for ((blockId, compiled) in build.blocks) {
            val fault = faults[compiled.pageId]
            val ready = scan.probes[compiled.readyProbe] != null
            // A block that was ready once without a fault stays trusted.
            if (ready && fault == null) everReady += blockId
            // Remember what the block asked to write while its page committed.
            if (compiled.pageId in committedPages) {
                // Pages that did not commit keep the targets from their last committed scan.
                requested[blockId] = (targetsOf[blockId] ?: emptyList())
                    .filter { requestingIn(blockId, it.tagId, scan) }
                    .map(Target::tagId).toHashSet()
            }
            val state = when {
                fault != null -> BlockState.FAULT
                !ready -> BlockState.WAITING
                // A block whose fallback probe fired is shown as having no data.
                compiled.fallbackProbe?.let { scan.probes[it] } != null -> BlockState.NO_DATA
                else -> BlockState.OK
            }
            val previous = live.blocks[blockId]
            // A MATH block has no result latch to show.
            val latched = blockId in everReady && !compiled.isMath
            // A hysteresis block shows no input states.
            val inputs = when {
                // A faulted block keeps the inputs it showed before the fault.
                fault != null -> previous?.inputs ?: emptyList()
                compiled.kind == BlockKind.HYSTERESIS -> List(compiled.inputProbes.size) { null }
                else -> compiled.inputProbes.map { probe -> scan.probes[probe]?.asBool }
            }
            blocks[blockId] = withWrites(blockId, BlockLive(
                state = state,
                result = if (latched) vm.internalValue(compiled.resultVar)?.asBool else null,
                inputs = inputs,
                // A value block's data value, read from the VM.
                value = if (blockId in everReady) compiled.valueVar?.let { vm.internalValue(it)?.asFloat } else null,
                // Timer state, read from the VM's timer cell.
                elapsedMs = compiled.timerId?.let { vm.timerElapsedMs(it) },
                towardsTime2 = compiled.timerId?.let { vm.timerTowardsTime2(it) },
                // The counter's value this scan, read from the VM cell.
                count = compiled.counterId?.let { vm.counterValue(it) },
                // HYSTERESIS's live input: the previous value while faulted,
                // otherwise the first input probe if it is a float.
                valueIn = if (compiled.kind != BlockKind.HYSTERESIS) null
                    else if (fault != null) previous?.valueIn
                    else compiled.inputProbes.firstOrNull()?.let { scan.probes[it] }
                        ?.takeIf { it.type == TvmType.FLOAT32 }?.asFloat,
                manual = isManual(blockId),
            ))
        }

        live = LogicLive(blocks, faults, scans)
        return sent
    }

    /** Drain events fired since the last call. */
    fun takeEvents(): List<CompiledEvent> {
        // The list is copied before clearing, so the caller keeps its events.
        val out = pendingEvents.toList().takeIf { it.isNotEmpty() } ?: return emptyList()
        pendingEvents.clear()
        return out
    }

    private var scans = 0L
    private var sequence = 0L

    /** Drain the memory writes asked for since the last call. */
    fun takeStores(): List<LogicStore> {
        val out = pendingStores.values.toList().takeIf { it.isNotEmpty() } ?: return emptyList()
        pendingStores.clear()
        return out
    }

    /**
     * Writes withdrawn since the last call because their block entered Manual
     * before they were answered.
     */
    fun takeWithdrawals(): List<LogicWrite> {
        val out = pendingWithdrawals.toList().takeIf { it.isNotEmpty() } ?: return emptyList()
        pendingWithdrawals.clear()
        return out
    }

    var live = LogicLive()
        private set

    /** Resume the VM. */
    fun resume() {
        vm.resume()
    }

    /**
     * The block and tag that hold [point], if a ready block asked to write a
     * holding target overlapping it. Manual blocks only count for internal tags.
     */
    fun refusal(point: LogicPoint): LogicRefusal? {
        for ((blockId, block) in build.blocks) {
            if (blockId !in everReady) continue
            val requesting = requested[blockId] ?: continue
            if (requesting.isEmpty()) continue
            for (target in targetsOf[blockId] ?: emptyList()) {
                if (!target.holds || target.tagId !in requesting) continue
                val tag = tags[target.tagId] ?: continue
                val overlaps = tag.point?.overlaps(point) == true
                // A Manual block still holds its internal tags, but not its field tags.
                if (overlaps && (tag.internal || !isManual(blockId))) {
                    return LogicRefusal(block.pageId, blockId, target.tagId,
                        tag.name.ifEmpty { target.tagId }, tag.internal,
                        blockId in manualTagOf)
                }
            }
        }
        return null
    }

    /** The answer to a write this runtime asked for. */
    fun onWriteResult(write: LogicWrite, ok: Boolean, nowMs: Long, message: String? = null) {
        val state = writes[write.varId] ?: return
        // This is cleared before the ignore check, so a write that was answered is never withdrawn
        // later, even if its answer is otherwise void.
        state.unanswered?.let { if (it.sequence == write.sequence) state.unanswered = null }
        // A mode switch sets ignoreUpTo to the last sequence issued, so any answer to a write sent
        // before the switch is void here, whatever it says.
        if (write.sequence <= state.ignoreUpTo) return  // left in the past at a mode switch
        // A manual output writes nothing: an answer that lands after the switch
        // must not surface an error either.
        if (outputs[write.varId]?.let { it.reading || !isManual(it.blockId) } == false) return
        // Stale answers are dropped, except that a successful answer may still land while nothing
        // is in flight and nothing is recorded as written, as after the in-flight timeout cleared
        // the write. A late failure with no matching in-flight write never counts.
        if (state.inFlight != write.sequence && (state.inFlight != null || state.lastWritten != null || !ok)) return
        state.inFlight = null
        state.inFlightWrite = null
        if (ok) {
            state.lastWritten = write.value
            state.lastWriteAtMs = nowMs
            state.failed = false
            state.failedAtMs = null
            state.message = "Wrote ${LogicRegisters.describe(write.value)}"
        } else {
            state.lastWritten = null  // force a retry
            state.failed = true
            state.failedAtMs = nowMs
            state.message = message ?: "Write failed"
        }
        outputs[write.varId]?.let { output ->
            output.blockId?.let { blockId ->
                live.blocks[blockId]?.let {
                    // Only this block's entry is rebuilt, so its write messages update between
                    // scans.
                    live = live.copy(blocks = live.blocks + (blockId to withWrites(blockId, it)))
                }
            }
        }
    }

    /**
     * A block with no Manual tag has no mode entry and is always in Auto.
     */
    private fun isManual(blockId: String): Boolean = modes[blockId] == true

    /**
     * Decide every Manual block's mode from its bound Bool, sampled every scan.
     * GOOD true or UNINITIALIZED puts the block in Manual, GOOD false in Auto.
     * Any other quality holds the last mode, or Manual if there is none yet.
     * A change fires the enter/leave transition.
     */
    private fun decideModes(memory: MemoryImage?, sample: (String) -> TvmSample) {
        for ((blockId, tagId) in manualTagOf) {
            val read = manualSample(tagId, memory, sample)
            val manual = when (read.quality) {
                TvmQuality.GOOD -> read.value?.asBool == true
                TvmQuality.UNINITIALIZED -> true
                else -> modes[blockId] ?: true
            }
            val was = modes[blockId]
            modes[blockId] = manual
            // On the first scan was is null, so entering Manual runs even though there is nothing
            // to withdraw yet.
            if (manual && was != true) enterManual(blockId)
            if (!manual && was == true) leaveManual(blockId)
        }
    }

    /** The Manual toggle sample: internal tags read through the memory map. */
    private fun manualSample(
        tagId: String,
        memory: MemoryImage?,
        sample: (String) -> TvmSample,
    ): TvmSample {
        val tag = tags[tagId]
        // An internal toggle is always GOOD, so it never takes the UNINITIALIZED path, and with no
        // value anywhere it reads false, which means Auto.
        if (tag?.internal == true) {
            // Without a value in the map, use the VM's copy, then false.
            val value = memory?.let { InternalStore.read(it, tag) }
                ?: internalVarOf[tagId]?.let { vm.internalValue(it) }
                ?: TvmValue.bool(false)
            return TvmSample(value, TvmQuality.GOOD)
        }
        return sample(tagId)
    }

    /**
     * Enter Manual: withdraw unanswered writes and ignore every answer to
     * writes sent before the switch.
     */
    private fun enterManual(blockId: String) {
        for (output in outputsOfBlock[blockId] ?: emptyList()) {
            if (output.reading) continue
            val state = writes[output.varId] ?: continue
            state.unanswered?.let { pendingWithdrawals += it }
            state.unanswered = null
            state.inFlight = null
            state.inFlightWrite = null
            state.ignoreUpTo = sequence
        }
    }

    /**
     * Leave Manual: forget what was written, so the programmed values are
     * written again, and ignore answers to writes sent before the switch.
     */
    private fun leaveManual(blockId: String) {
        for (output in outputsOfBlock[blockId] ?: emptyList()) {
            if (output.reading) continue
            val state = writes[output.varId] ?: continue
            // With lastWritten null, the programmed value counts as changed and is written on the
            // next scan, with no retry wait, since failedAtMs is cleared.
            state.lastWritten = null
            state.failed = false
            state.failedAtMs = null
            state.message = null
            state.inFlight = null
            state.inFlightWrite = null
            state.ignoreUpTo = sequence
        }
    }

    private class OutputState {
        var inFlight: Long? = null
        var inFlightWrite: LogicWrite? = null
        var inFlightAtMs = 0L
        var lastWriteAtMs = 0L
        var lastSentAtMs: Long? = null
        var unanswered: LogicWrite? = null
        var lastWritten: TvmValue? = null
        var failed = false
        var failedAtMs: Long? = null
        var message: String? = null
        var ignoreUpTo = 0L  // answers with sequence <= this are void (left in the past)
    }

    /**
     * Did this scan ask for [tagId] to be written in [blockId]? Internal tag →
     * its marker is set; otherwise one of the block's outputs for it was produced.
     */
    private fun requestingIn(blockId: String, tagId: String, scan: TvmScanResult): Boolean {
        // For an internal tag the marker alone decides; its outputs are not consulted.
        internalVarOf[tagId]?.let { return it in scan.markers }
        return outputsOfBlock[blockId].orEmpty().any { it.tagId == tagId && it.varId in scan.outputs }
    }

    private class Target(val tagId: String, val holds: Boolean)

    /**
     * The tags a block writes: written tags and the value target hold their
     * point; tags only stepped do not.
     */
    private fun targetsOf(block: LogicBlock): List<Target> {
        val done = LinkedHashSet<String>()
        val kept = LinkedHashSet<String>()
        if (block.isMath) {
            if (block.math.writes) done += block.math.outputTagId
        } else {
            val (thenActions, elseActions) = block.actionLists(tags)
            for (action in thenActions + elseActions) when (action.kind) {
                ActionKind.WRITE -> done += action.tagId
                ActionKind.STEP -> kept += action.tagId
                else -> {}
            }
            block.valueTarget?.let(done::add)
        }
        /**
         * A tag that is both written and stepped counts once, as a holding target.
         */
        kept -= done
        /**
         * Actions with no tag id produce no target.
         */
        done.remove("")
        kept.remove("")
        return done.map { Target(it, true) } + kept.map { Target(it, false) }
    }

    private fun withWrites(blockId: String, block: BlockLive): BlockLive {
        val manual = isManual(blockId)
        // The status line shows the first failed write, else the first one shown.
        val vars = (outputsOfBlock[blockId] ?: emptyList()).map(CompiledOutput::varId) +
            listOfNotNull(build.blocks[blockId]?.storeVar)
        val shown = vars.mapNotNull { withWritesShown(manual, it) }
        // The first failed write wins, else the first write shown.
        val event = shown.firstOrNull { it.second } ?: shown.firstOrNull()
        val actions = build.blocks[blockId]?.actions ?: emptyList()
        return block.copy(
            write = event?.first,
            writeFailed = event?.second == true,
            actions = actions.map { action ->
                withWritesShown(manual, action.varId)?.let { (message, failed) ->
                    ActionLive(action.branch, action.index, message, failed)
                } ?: ActionLive(action.branch, action.index, null, false)
            },
        )
    }

    /** The message and failure flag of an output's latest write, or null if it wrote nothing. */
    private fun withWritesShown(manual: Boolean, varId: Int): Pair<String?, Boolean>? {
        val output = outputs[varId]
        // A write output in Manual shows this message even if an earlier write left a result.
        if (output != null && manual && !output.reading) return MANUAL_NOT_WRITTEN to false
        writes[varId]?.let { return it.message to it.failed }
        // For a block's store variable there is no write state, so its last store message is
        // shown.
        return storedMessages[varId]?.let { it to false }
    }

    /** Load the internal tags from the memory map into the VM (before the scan). */
    private fun importInternal(memory: MemoryImage) {
        for ((varId, tagId) in build.internalTags) {
            val tag = tags[tagId] ?: continue
            val value = InternalStore.read(memory, tag) ?: continue
            // Memory that no longer holds the last stored value lets the next marker be stored again.
            if (lastStored[varId] != value) lastStored.remove(varId)
            val binding = program.bindingsById[varId] ?: continue
            // A memory value of a different type is skipped, and the VM keeps its own value.
            if (binding.source == TvmSource.INTERNAL && binding.type == value.type) {
                vm.setInternal(varId, value)
            }
        }
    }

    /** Queue memory writes for changed internal-tag markers (after the scan). */
    private fun exportInternal(markers: Map<Int, TvmValue>) {
        for ((varId, value) in markers) {
            // Only markers that changed since the last queued store are written to memory.
            if (varId !in build.internalWrites || lastStored[varId] == value) continue
            val tagId = build.internalTags[varId] ?: continue
            val tag = tags[tagId] ?: continue
            val write = InternalStore.write(tag, value) ?: continue
            // This is recorded only once the value encodes, so a value that cannot be stored is
            // tried again every scan.
            lastStored[varId] = value
            storedMessages[varId] = "Stored ${LogicRegisters.describe(value)}"
            // Keyed by variable, so a later scan replaces a store still waiting to be drained.
            pendingStores[varId] = LogicStore(varId, tagId, value, write)
        }
    }
}
