package com.cynonex.modbusclient

import com.cynonex.modbusclient.log.PacketDirection
import com.cynonex.modbusclient.log.PacketLog
import com.cynonex.modbusclient.modbus.ModbusProtocol
import com.cynonex.modbusclient.modbus.ModbusSlaveException
import com.cynonex.modbusclient.modbus.ModbusTcpClient
import com.cynonex.modbusclient.modbus.ModbusTimeoutException
import com.cynonex.modbusclient.modbus.NetworkErrors
import com.cynonex.modbusclient.project.NetworkServer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.coroutineContext

/** Exception code the emulator answers for a unit it holds no variable on. */
internal const val EMULATOR_UNKNOWN_SLAVE = 11

/**
 * Runs **one independent polling coroutine per server**, started and stopped
 * with RUN/STOP. Servers do not wait for each other, and one server being
 * unreachable never delays another.
 *
 * One polling cycle against one server:
 * 1. apply queued user writes first,
 * 2. read the server's register targets as planned block reads,
 * 3. wait out whatever is left of [NetworkServer.pollIntervalMs].
 *
 * User writes go through the same per-server loop as the reads, so a write
 * never races a read on the same connection.
 */
class PollingEngine(
    private val scope: CoroutineScope,
    /** Where sockets and blocking modbus calls run — can differ from [scope]. */
    private val ioDispatcher: CoroutineDispatcher,
    /** Log of frames and notes for this session. */
    val packetLog: PacketLog = PacketLog(),
    private val clientFactory: (NetworkServer, timeoutMs: Int, listener: ModbusTcpClient.FrameListener?) -> ModbusTcpClient =
        ModbusClientFactory,
    private val timeSource: () -> Long = WallClock,
    /** Monotonic stopwatch for measuring cycle time, independent of the log clock. */
    internal val monotonic: () -> Long = MonotonicClock,
) {
    private val _state = MutableStateFlow(EngineState())
    val state: StateFlow<EngineState> = _state.asStateFlow()

    private val writeQueues = ConcurrentHashMap<String, ConcurrentLinkedQueue<PendingWrite>>()

    /**
     * Live jobs, one per server that has something to do. [retarget] starts
     * missing ones while RUN is in place; a loop removes its own entry when
     * it ends.
     */
    private val jobs = HashMap<String, Job>()

    /** Every widget and write target of the current run, by id. */
    @Volatile private var widgetsById: Map<String, WidgetConfig> = emptyMap()
    /** Which server each widget or write target is sent to. */
    @Volatile private var serverOf: Map<String, String> = emptyMap()
    @Volatile private var plans: Map<String, List<ReadPlanner.Block>> = emptyMap()
    private var runServers: List<NetworkServer> = emptyList()
    private var settings: GlobalSettings = GlobalSettings()

    fun monotonicNow(): Long = monotonic()

    val isRunning: Boolean
        get() = _state.value.running

    /** Going offline suspends requests before they are sent; the widgets keep
     * the values and errors they hold. */
    @Volatile var offline: Boolean = false
        set(value) {
            // Setting the same value again does nothing, so no duplicate note or status change.
            if (field == value) return
            field = value
            if (value) {
                for (queue in writeQueues.values) {
                    // Writes with a reply callback are failed now so their
                    // caller is not left waiting; plain writes stay queued
                    // and go out once requests resume.
                    val senders = queue.filter { it.onResult != null }.filter { queue.remove(it) }
                    for (sender in senders) {
                        sender.onResult?.invoke(false, "Suspended before it was sent")
                    }
                }
            }
            synchronized(this@PollingEngine) {
                _state.value = _state.value.copy(
                    offline = value,
                    servers = _state.value.servers.mapValues { (_, server) ->
                        if (value) server.copy(connected = false, statusMessage = "Suspended")
                        else server.copy(statusMessage = "Resuming…")
                    },
                )
            }
            packetLog.addNote(
                PacketDirection.INFO,
                if (value) "OFFLINE — requests suspended" else "ONLINE — requests resumed",
                timeSource(),
            )
        }

    /**
     * The emulator's memory when the project points at the emulator on this
     * phone. A write aimed at its server and slave is stored here instead of
     * being sent.
     */
    @Volatile private var directStore: DirectStore? = null

    private fun frameListener(): ModbusTcpClient.FrameListener =
        ModbusTcpClient.FrameListener { outgoing, bytes ->
            packetLog.addFrame(if (outgoing) PacketDirection.TX else PacketDirection.RX, bytes, timeSource())
        }

    /**
     * Start poll loops for every server that has something to read or write.
     *
     * The destination is picked per widget: a widget's own serverId decides,
     * and [servers].first() is only the fallback for a widget whose server
     * is not in the list.
     *
     * [writeTargets] — write destinations that are not screen widgets. They
     * are planned so their server is known, but send no reads.
     *
     * [store] — the emulator's memory, when the project points at it: writes
     * to the server and slave it names are stored there instead of sent.
     */
    fun start(
        servers: List<NetworkServer>,
        widgets: List<WidgetConfig>,
        settings: GlobalSettings = GlobalSettings(),
        writeTargets: List<WidgetConfig> = emptyList(),
        store: DirectStore? = null,
    ) {
        // A second RUN while running is ignored. Otherwise stop(quiet) clears any jobs and queues
        // left behind without logging a STOP note.
        if (isRunning) return
        stop(quiet = true)
        // Must come before planRun, which reads the grouping and sharing defaults from settings.
        this.settings = settings
        runServers = servers
        directStore = store

        val plan = planRun(servers, widgets, writeTargets)
        this.widgetsById = plan.widgetsById
        serverOf = plan.serverOf
        plans = plan.plans
        // Loop ids that match no listed server are dropped, so they get no server state.
        val loopServers = plan.loopIds.mapNotNull { id -> servers.firstOrNull { it.id == id } }
        _state.value = EngineState(
            running = true,
            offline = offline,
            servers = loopServers.associate { it.id to startingState(it) },
            widgets = widgets.associate { it.id to WidgetState() },
            servedBy = plan.serverOf.filterValues { it.isNotEmpty() },
        )
        packetLog.addNote(PacketDirection.INFO, "RUN — ${plan.describe()}", timeSource())
        plan.loopIds.forEach { ensureLoop(it) }
    }

    /**
     * Re-point a running session at a different set of widgets without a
     * stop. Loops are started for servers that need one and have none.
     */
    @Synchronized
    fun retarget(widgets: List<WidgetConfig>, writeTargets: List<WidgetConfig> = emptyList()) {
        if (!isRunning) return
        val plan = planRun(runServers, widgets, writeTargets)
        widgetsById = plan.widgetsById
        serverOf = plan.serverOf
        plans = plan.plans

        // States of servers and widgets that stay are kept; new ones begin
        // fresh, as on a START.
        val previous = _state.value
        _state.value = previous.copy(
            servers = plan.loopIds.mapNotNull { id -> runServers.firstOrNull { it.id == id } }
                .associate { it.id to (previous.servers[it.id] ?: startingState(it)) },
            widgets = widgets.associate { it.id to (previous.widgets[it.id] ?: WidgetState()) },
            servedBy = plan.serverOf.filterValues { it.isNotEmpty() },
        )
        packetLog.addNote(PacketDirection.INFO, "PAGE — ${plan.describe()}", timeSource())
        plan.loopIds.forEach { ensureLoop(it) }
    }

    private fun startingState(server: NetworkServer) = ServerState(
        statusMessage = if (server.isEmulator) "Starting the emulator…"
        else "Connecting to ${server.host}:${server.port}…",
        emulated = server.isEmulator,
    )

    /** Start a server's polling loop unless one is already running for it. */
    @Synchronized
    private fun ensureLoop(serverId: String) {
        // Checked and launched under the lock so two callers cannot both
        // launch a loop for one server.
        val running = jobs[serverId]
        // A job that has ended but not yet removed its entry counts as absent and is replaced.
        if (running?.isActive == true) return
        val server = runServers.firstOrNull { it.id == serverId } ?: return
        // putIfAbsent keeps writes already queued for a server whose loop is being restarted, for
        // example after a retarget.
        writeQueues.putIfAbsent(serverId, ConcurrentLinkedQueue())
        // runLoop fetches its queue with getValue, so the queue must exist before this launch.
        jobs[serverId] = scope.launch { runLoop(server) }
    }

    /** What one run reads and where. */
    private class RunPlan(
        val pollable: List<WidgetConfig>,
        val widgetsById: Map<String, WidgetConfig>,
        val serverOf: Map<String, String>,
        val loopIds: Set<String>,
        val plans: Map<String, List<ReadPlanner.Block>>,
    ) {
        fun describe(): String {
            val blocks = plans.values.sumOf { it.size }
            val readingServers = plans.values.count { it.isNotEmpty() }
            // For example, "5 targets on 2 server(s), 3 request(s) per cycle", where blocks is
            // summed over every server's plan.
            return "${pollable.size} targets on $readingServers server(s), $blocks request(s) per cycle"
        }
    }

    private fun planRun(
        servers: List<NetworkServer>,
        widgets: List<WidgetConfig>,
        writeTargets: List<WidgetConfig>,
    ): RunPlan {
        val pollable = widgets.filter { it.enabled && it.readsSlave }
        val byServer = pollable
            .groupBy { w -> servers.firstOrNull { it.id == w.serverId }?.id ?: servers.firstOrNull()?.id.orEmpty() }
            .filterKeys { it.isNotEmpty() }
        val fallback = servers.firstOrNull()?.id.orEmpty()
        val readOn = pollable.associate { w ->
            w.id to (byServer.entries.firstOrNull { w in it.value }?.key ?: "")
        }
        val targetOn = writeTargets.associate { w ->
            w.id to (servers.firstOrNull { it.id == w.serverId }?.id ?: fallback)
        }
        // A server holding only write targets still gets a loop, with no reads.
        val loopIds = byServer.keys + targetOn.values.filter { it.isNotEmpty() }
        return RunPlan(
            pollable = pollable,
            widgetsById = (widgets + writeTargets).associateBy { it.id },
            serverOf = readOn + targetOn,
            loopIds = loopIds,
            plans = loopIds.associateWith { serverId ->
                val list = byServer[serverId]
                // A server with only write targets gets an empty list rather than no entry, so its
                // loop does not stop at the "nothing to read" check while the run still lists it.
                if (list == null) {
                    emptyList<ReadPlanner.Block>()
                } else {
                    // Safe: every key reaching here came from a server in the list.
                    val server = servers.first { it.id == serverId }
                    ReadPlanner.plan(
                        list,
                        grouped = when (server.readGrouping) {
                            ReadGrouping.FOLLOW_GLOBAL -> settings.groupReads
                            ReadGrouping.GROUPED -> true
                            ReadGrouping.INDIVIDUAL -> false
                        },
                        maxGap = settings.maxRegisterGap,
                        shareIdentical = when (server.sharedReads) {
                            SharedReads.FOLLOW_GLOBAL -> settings.shareIdenticalReads
                            SharedReads.SHARED -> true
                            SharedReads.SEPARATE -> false
                        },
                    )
                }
            },
        )
    }

    fun stop() {
        stop(quiet = false)
    }

    private fun stop(quiet: Boolean) {
        val wasRunning = isRunning
        // Taken and cleared under the lock that ensureLoop and the loops' finally blocks use, so
        // no loop is launched into or removed from a map being emptied.
        val running = synchronized(this) {
            val list = jobs.values.toList()
            jobs.clear()
            list
        }
        running.forEach { it.cancel() }
        writeQueues.clear()
        plans = emptyMap()
        // A later run stores directly only if its own start passes a store.
        directStore = null
        _state.value = _state.value.copy(
            running = false,
            servers = _state.value.servers.mapValues { (_, server) ->
                server.copy(connected = false, statusMessage = "Stopped")
            },
        )
        if (wasRunning && !quiet) {
            packetLog.addNote(PacketDirection.INFO, "STOP", timeSource())
        }
    }

    /**
     * Queue a write and return at once, or store it directly when it is aimed
     * at the emulator's memory.
     *
     * Returns null when queued or stored, or the reason it was refused; a
     * refusal is also shown on the widget and logged.
     */
    fun submitWrite(widget: WidgetConfig, text: String): String? {
        val registers = try {
            RegisterCodec.encode(
                widget.dataType,
                RegisterCodec.Format.of(widget),
                text,
                widget.textLengthRegisters,
            )
        } catch (e: RegisterCodec.EncodeException) {
            return refuseWrite(widget, e.message.orEmpty())
        }

        // Bit types skip the size check; their encoding is written through the coil or bit-index
        // paths.
        if (!widget.dataType.isBit && registers.size > widget.writeFunction.maxRegisters) {
            return refuseWrite(
                widget,
                "${widget.dataType.label} needs ${registers.size} registers — use FC 0x10",
            )
        }
        // Encoding is checked before RUN, so a badly formed value is refused even while stopped.
        if (!isRunning) return refuseWrite(widget, "Press RUN before writing")
        val serverId = serverOf[widget.id]
        val queue = serverId?.let { writeQueues[it] }
        if (serverId == null || queue == null) {
            return refuseWrite(widget, "This widget is not being polled")
        }

        // The same trimmed text is stored, queued and shown.
        if (storeDirectly(widget, serverId, registers, text.trim())) return null
        queue.add(PendingWrite(widget, registers, text.trim()))
        // Cleared by performWrite once the write succeeds or fails.
        updateWidget(widget.id, QueuedUpdate)
        return null
    }

    /**
     * Store straight to the emulator's memory instead of sending a frame —
     * but only when the target names both the emulator's server and its
     * slave. Returns true if it stored; false means "send it normally".
     */
    private fun storeDirectly(
        widget: WidgetConfig,
        serverId: String,
        registers: IntArray,
        displayed: String,
    ): Boolean {
        val store = directStore ?: return false
        if (serverId != store.serverId || widget.unitId != store.unitId) return false
        store.write(widget, registers)
        updateWidget(widget.id, WroteUpdate(displayed))
        packetLog.addNote(
            PacketDirection.INFO,
            "${widget.tag} wrote $displayed → internal memory, slave ${store.unitId} " +
                "addr ${widget.registerAddress}" +
                if (widget.dataType.needsBitIndex) ".${widget.bitIndex}" else "",
            timeSource(),
        )
        return true
    }

    /** Why a write did not run — shown on the widget and logged. */
    private fun refuseWrite(widget: WidgetConfig, reason: String): String {
        updateWidget(widget.id, RefuseWriteUpdate(reason))
        packetLog.addNote(PacketDirection.ERROR, "${widget.tag} write refused: $reason", timeSource())
        return reason
    }

    fun refuse(widget: WidgetConfig, message: String): String = refuseWrite(widget, message)

    /** Writes "1" or "0" through [submitWrite]. */
    fun submitBitWrite(widget: WidgetConfig, on: Boolean): String? =
        submitWrite(widget, if (on) "1" else "0")

    /** A write aimed at a widget or write target of this run, addressed by its id. */
    fun submitWriteTo(targetId: String, value: String): String? {
        val widget = widgetsById[targetId]
            ?: return "That target is not in this run"
        return submitWrite(widget, value)
    }

    /**
     * A write whose value is already encoded as registers.
     *
     * [onResult] is called with (true, null) once the write is done, or with
     * (false, reason) when it fails or is replaced. The return value covers
     * only refusals made at once; null means queued or stored.
     */
    fun submitRegisters(
        targetId: String,
        registers: IntArray,
        displayText: String,
        onResult: (Boolean, String?) -> Unit,
    ): String? {
        val widget = widgetsById[targetId]
            ?: return "That target is not in this run"
        if (!widget.dataType.isBit && registers.size > widget.writeFunction.maxRegisters) {
            return refuseWrite(
                widget,
                "${widget.dataType.label} needs ${registers.size} registers — use FC 0x10",
            )
        }
        if (!isRunning) return refuseWrite(widget, "Press RUN before writing")
        val serverId = serverOf[widget.id]
        val queue = serverId?.let { writeQueues[it] }
            ?: return refuseWrite(widget, "This target is not being polled")

        if (storeDirectly(widget, serverId, registers, displayText)) {
            onResult(true, null)
            return null
        }

        // An unsent write to the same target is replaced by this newer one.
        val superseded = queue.filter { it.target.id == targetId }.filter { queue.remove(it) }

        queue.add(PendingWrite(widget, registers, displayText, onResult))
        for (stale in superseded) {
            stale.onResult?.invoke(false, "Replaced by a newer value before it was sent")
        }
        return null
    }

    /**
     * Remove queued writes to [targetId] that carry a reply callback (rule
     * writes) before they are sent. Plain page writes have no callback and
     * are left alone.
     *
     * Returns true when a write actually left the queue.
     */
    fun withdrawRuleWrite(targetId: String): Boolean {
        var found: PendingWrite? = null
        for (queue in writeQueues.values) {
            for (pending in queue.filter { it.target.id == targetId && it.onResult != null }
                .filter { queue.remove(it) })
                // When several writes are withdrawn, only the last is named in the note.
                found = pending
        }
        if (found != null) {
            packetLog.addNote(
                PacketDirection.INFO,
                "${found.target.tag}: ${found.displayText} withdrawn before it was sent — " +
                    "its rule is in manual",
                timeSource(),
            )
        }
        return found != null
    }

    private suspend fun runLoop(server: NetworkServer) {
        val queue = writeQueues.getValue(server.id)
        var client: ModbusTcpClient? = null
        try {
            // This checks the scope, not this loop's own job; cancelling only this job is noticed
            // at the next delay, withContext or ensureActive.
            while (scope.isActive) {
                val cycleStart = monotonic()
                // Blocks are re-read each cycle: [retarget] swaps the whole
                // map rather than editing this list.
                val readBlocks = plans[server.id]
                // Nothing to read and nothing to write: the loop ends.
                if (readBlocks == null && queue.isEmpty()) break
                // The connection is closed while offline and reopened on the first cycle after
                // going online.
                if (offline) {
                    client?.let { closeQuietly(it) }
                    client = null
                    delay(server.pollIntervalMs)
                    continue
                }
                try {
                    // Connects lazily; client stays null after a failure until the next cycle.
                    var conn = client ?: openConnection(server).also { client = it }
                    val written = HashSet<String>()
                    // Writes are drained before any read. A write that rethrows leaves the rest of
                    // the queue for the next cycle on a fresh connection.
                    while (true) {
                        val pending = queue.poll() ?: break
                        performWrite(conn, pending.target, pending)
                        written += pending.target.id
                    }
                    // Blocks holding a just-written target are read first;
                    // the sort is stable, so the plan's order survives.
                    val ordered = readBlocks?.sortedWith(JustWrittenComparator(written)) ?: emptyList()
                    var failures = 0
                    var lastFailure: String? = null
                    for (block in ordered) {
                        scope.ensureActive()
                        try {
                            performRead(conn, block, server)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The block's widgets get the fault, and the
                            // connection is reopened before the next block.
                            failures++
                            val reason = describe(e)
                            lastFailure = reason
                            for (widget in block.widgets) recordWidgetFault(widget, reason)
                            closeQuietly(conn)
                            // Slave exceptions and timeouts are already handled inside
                            // performRead, so anything caught here is treated as a broken link. If
                            // this reopen throws, the outer catch records a connection error and
                            // the rest of this cycle's blocks are skipped.
                            conn = openConnection(server)
                            client = conn
                        }
                        // The pause also follows the last block, so it adds to the cycle time.
                        if (settings.requestDelayMs > 0) delay(settings.requestDelayMs)
                    }
                    // All blocks failing counts as a server error. An empty plan (failures 0, size
                    // 0) still reports the server as connected.
                    if (failures > 0 && failures == ordered.size) {
                        recordConnectionError(server, lastFailure ?: "Nothing could be read")
                    } else {
                        updateServer(server.id, CycleDoneUpdate(this, cycleStart))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Fail soft: this server's loop backs off below, and no
                    // other server's loop ever sees this exception.
                    client?.let { closeQuietly(it) }
                    client = null
                    recordConnectionError(server, describe(e))
                }
                // Fixed-rate: only the leftover time is slept, so a slow read
                // block does not stretch the whole poll period.
                val interval = server.pollIntervalMs.coerceAtLeast(0)
                // Fixed-rate example: interval 1000 ms and a 300 ms cycle sleep 700 ms; a 1500 ms
                // cycle sleeps 0 and the next cycle starts at once.
                val remaining = (interval - (monotonic() - cycleStart)).coerceIn(0, interval)
                if (remaining > 0) delay(remaining)
                scope.ensureActive()
            }
        } finally {
            client?.let { closeQuietly(it) }
            // Only the loop that still owns the map entry removes it: a newer
            // loop for the same server may already have replaced this one.
            val thisLoop = coroutineContext[Job]
            synchronized(this) {
                // After stop the map is already empty, so a cancelled loop leaves the "Stopped"
                // status alone instead of overwriting it.
                if (jobs[server.id] === thisLoop) {
                    jobs.remove(server.id)
                    // updateServer takes the same monitor again, which the JVM allows for the
                    // thread already holding it.
                    updateServer(server.id, IdleUpdate)
                }
            }
        }
    }

    /**
     * Read one block and distribute it to every widget that lives in it.
     * A slave exception or a timeout lands on every widget of the block;
     * other failures are left to the caller.
     */
    private suspend fun performRead(
        conn: ModbusTcpClient,
        block: ReadPlanner.Block,
        server: NetworkServer,
    ) {
        val t0 = monotonic()
        try {
            val raw = withContext(ioDispatcher) { readBlock(conn, block) }
            val roundTrip = monotonic() - t0
            for (widget in block.widgets) {
                // An empty slice means the widget's address did not fall inside the block that was
                // read.
                val slice = ReadPlanner.sliceFor(block, widget, raw)
                if (slice.isEmpty()) {
                    recordWidgetFault(widget, "Address is outside the block that was read")
                    continue
                }
                val bit = if (widget.dataType.isBit) RegisterCodec.isBitSet(slice) else null
                updateWidget(widget.id, ReadResultUpdate(widget, slice, bit, roundTrip, this))
            }
        } catch (e: ModbusSlaveException) {
            val reason = if (server.isEmulator && e.exceptionCode == EMULATOR_UNKNOWN_SLAVE) {
                // Exception 0x0B from the emulator: no variable on that slave.
                "The emulator has no variable on slave ${block.unitId}. " +
                    "Add one with Slave ${block.unitId} in the emulator's table, " +
                    "or use Add from my tags."
            } else e.message ?: "Modbus exception"
            for (widget in block.widgets) recordWidgetFault(widget, reason)
        } catch (e: ModbusTimeoutException) {
            val reason = "No reply from slave ${block.unitId} — is it on the bus?"
            for (widget in block.widgets) recordWidgetFault(widget, reason)
        }
    }

    private fun readBlock(conn: ModbusTcpClient, block: ReadPlanner.Block): IntArray =
        if (block.isCoils) {
            // Coils become 1 or 0 so slicing and decoding treat them the same way as registers.
            conn.readCoils(block.unitId, block.startAddress, block.quantity)
                .map { if (it) 1 else 0 }.toIntArray()
        } else {
            conn.readRegisters(block.unitId, block.functionCode, block.startAddress, block.quantity)
        }

    private suspend fun openConnection(server: NetworkServer): ModbusTcpClient {
        val client = withContext(ioDispatcher) {
            // Each connection uses the timeout from the settings of the current run and logs every
            // TX and RX frame.
            clientFactory(server, settings.responseTimeoutMs, frameListener()).also { it.connect() }
        }
        val where = if (server.isEmulator) "the emulator on this phone" else "${server.host}:${server.port}"
        updateServer(server.id, ConnectedStateUpdate(where))
        packetLog.addNote(PacketDirection.INFO, "${server.name}: TCP connected to $where", timeSource())
        return client
    }

    private suspend fun performWrite(
        conn: ModbusTcpClient,
        widget: WidgetConfig,
        pending: PendingWrite,
    ) {
        try {
            val written = withContext(ioDispatcher) {
                writeValue(conn, widget, pending.registers)
            }
            updateWidget(widget.id, WroteStateUpdate(pending))
            packetLog.addNote(
                PacketDirection.INFO,
                "${widget.tag} wrote ${pending.displayText} → $written",
                timeSource(),
            )
            pending.onResult?.invoke(true, null)
        } catch (e: ModbusSlaveException) {
            updateWidget(widget.id, WriteFailedUpdate(e))
            packetLog.addNote(PacketDirection.ERROR, "${widget.tag} write: ${e.message}", timeSource())
            pending.onResult?.invoke(false, e.message)
        } catch (e: ModbusTimeoutException) {
            val reason = "No reply from slave ${widget.unitId} — the write was not confirmed"
            updateWidget(widget.id, WriteMessageUpdate(reason))
            packetLog.addNote(PacketDirection.ERROR, "${widget.tag} write: $reason", timeSource())
            pending.onResult?.invoke(false, reason)
        } catch (e: CancellationException) {
            // Caught before the generic handler so a cancelled loop is not reported as a failed
            // write.
            throw e
        } catch (e: Exception) {
            updateWidget(widget.id, WriteErrorUpdate(this, e))
            packetLog.addNote(PacketDirection.ERROR, "${widget.tag} write: ${describe(e)}", timeSource())
            // Slave exceptions and timeouts above keep the connection, so the next queued write
            // still goes out on it.
            pending.onResult?.invoke(false, describe(e))
            // Rethrown so the loop drops this connection and reconnects.
            throw e
        }
    }

    private fun writeValue(
        conn: ModbusTcpClient,
        widget: WidgetConfig,
        registers: IntArray,
    ): String = when {
        widget.dataType.isCoil -> {
            val on = registers[0] != 0
            conn.writeSingleCoil(widget.unitId, widget.registerAddress, on)
            "coil ${widget.registerAddress} = ${if (on) 1 else 0} via FC 0x05"
        }
        widget.dataType.needsBitIndex -> {
            // Read-modify-write, so the other bits of the register are kept.
            val on = registers[0] != 0
            // Read with FC 0x03 so the register's other bits are known before FC 0x06 writes the
            // new value back.
            val current = conn.readRegisters(widget.unitId, ModbusProtocol.FC_READ_HOLDING_REGISTERS, widget.registerAddress, 1)[0]
            val updated = ModbusProtocol.withBit(current, widget.bitIndex, on)
            conn.writeSingleRegister(widget.unitId, widget.registerAddress, updated)
            "addr ${widget.registerAddress}.${widget.bitIndex} = ${if (on) 1 else 0} " +
                "[0x%04X → 0x%04X] via FC 0x06".format(current, updated)
        }
        widget.writeFunction == WriteFunction.SINGLE -> {
            conn.writeSingleRegister(widget.unitId, widget.registerAddress, registers[0])
            "addr ${widget.registerAddress} [0x%04X] via FC 0x06".format(registers[0])
        }
        else -> {
            conn.writeMultipleRegisters(widget.unitId, widget.registerAddress, registers)
            // For example, registers 0x1234 and 0x00FF are logged as "1234 00FF".
            val words = registers.joinToString(" ") { "%04X".format(it) }
            "addr ${widget.registerAddress} [$words] via FC 0x10"
        }
    }

    /** Instant local feedback; the authoritative value arrives on the next poll. */
    @Synchronized
    fun setLocalValue(widgetId: String, text: String) {
        val current = _state.value
        // Unlike updateWidget, this creates a state for a widget that has none.
        val previous = current.widgets[widgetId] ?: WidgetState()
        _state.value = current.copy(
            widgets = current.widgets + (widgetId to previous.copy(value = text, error = null)),
        )
    }

    // The read, transform and store of _state run under the engine lock, so updates from several
    // server loops are not lost to each other.
    @Synchronized
    private fun updateWidget(widgetId: String, transform: (WidgetState) -> WidgetState) {
        val current = _state.value
        // Updates for a widget with no state are dropped, which covers write targets that are not
        // screen widgets and widgets removed by a retarget.
        val previous = current.widgets[widgetId] ?: return
        _state.value = current.copy(widgets = current.widgets + (widgetId to transform(previous)))
    }

    @Synchronized
    private fun updateServer(serverId: String, transform: (ServerState) -> ServerState) {
        val current = _state.value
        val previous = current.servers[serverId] ?: return
        _state.value = current.copy(servers = current.servers + (serverId to transform(previous)))
    }

    private fun recordConnectionError(server: NetworkServer, reason: String) {
        updateServer(server.id, ConnectionErrorUpdate(reason))
        packetLog.addNote(PacketDirection.ERROR, "${server.name}: $reason", timeSource())
    }

    private fun recordWidgetFault(widget: WidgetConfig, reason: String) {
        updateWidget(widget.id, WidgetFaultUpdate(reason))
        packetLog.addNote(PacketDirection.ERROR, "${widget.tag} read: $reason", timeSource())
    }

    /** Every transport failure reaches the operator as words, never a class name. */
    internal fun describe(e: Exception): String = NetworkErrors.describe(e)

    /** A failed close must never take the link down with it. */
    private fun closeQuietly(client: ModbusTcpClient) {
        try {
            client.close()
        } catch (_: Exception) {
            // the connection is already gone; there is nothing left to tidy
        }
    }
}
