package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.EmulatorVariable
import com.cynonex.modbusclient.ReadGrouping
import com.cynonex.modbusclient.SharedReads

/**
 * A Modbus TCP gateway to poll, with its own read tuning.
 *
 * The grouping and shared-read options can follow the global setting or override it per server.
 *
 * The emulator is a [NetworkServer] too ([isEmulator]), identified by its reserved id.
 */
data class NetworkServer(
    val id: String,
    val name: String,
    val host: String = DEFAULT_HOST,
    val port: Int = DEFAULT_PORT,
    val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    val readGrouping: ReadGrouping = ReadGrouping.FOLLOW_GLOBAL,
    val sharedReads: SharedReads = SharedReads.FOLLOW_GLOBAL,
    // Only meaningful for the emulator.
    val variables: List<EmulatorVariable> = emptyList(),
    /**
     * The unit id this emulator's plain memory answers on (0, the default, turns it off).
     * Only meaningful for the emulator.
     */
    val memoryUnit: Int = 0,
) {
    val address: String get() = "$host:$port"

    /** True for the built-in simulator. */
    val isEmulator: Boolean get() = id == EMULATOR_ID

    /** One line describing this server in plain words. */
    val summary: String get() = if (isEmulator) {
        // For example: "Runs on this phone · 3 variables · internal memory: slave 5 · every 200
        // ms".
        buildString {
            append("Runs on this phone · ")
            append(if (variables.isEmpty()) "no variables" else "${variables.size} variables")
            // The internal memory is only mentioned when it is switched on.
            if (memoryUnit != 0) append(" · internal memory: slave $memoryUnit")
            append(" · every $pollIntervalMs ms")
        }
    } else {
        "$address · every $pollIntervalMs ms"
    }.let { base ->
        // Read grouping and sharing are only mentioned when they override the global setting.
        buildList {
            add(base)
            if (readGrouping != ReadGrouping.FOLLOW_GLOBAL) {
                // Any override other than GROUPED is described as one read per widget.
                add(if (readGrouping == ReadGrouping.GROUPED) "block reads" else "one per widget")
            }
            if (sharedReads != SharedReads.FOLLOW_GLOBAL) {
                // Any override other than SHARED is described as never shared.
                add(if (sharedReads == SharedReads.SHARED) "shared" else "never shared")
            }
        }.joinToString(" · ")
    }

    companion object {
        /**
         * This differs from EMULATOR_ID, so the default gateway is never taken for the emulator.
         */
        const val DEFAULT_ID = "server1"
        const val DEFAULT_NAME = "Gateway 1"
        const val DEFAULT_HOST = "192.168.10.1"
        const val DEFAULT_PORT = 502
        const val DEFAULT_POLL_INTERVAL_MS = 100L

        // The reserved id that marks the emulator.
        const val EMULATOR_ID = "emulator"
        const val EMULATOR_NAME = "Emulator"
        const val EMULATOR_HOST = "127.0.0.1"
        const val EMULATOR_PORT = 0

        /**
         * The emulator polls every 200 ms, not the 100 ms gateway default.
         */
        const val EMULATOR_POLL_INTERVAL_MS = 200L

        const val MIN_POLL_INTERVAL_MS = 20L
        const val MAX_POLL_INTERVAL_MS = 10_000L

        const val MAX_NAME_LENGTH = 32

        /** A fresh gateway with the default settings. */
        fun default() = NetworkServer(id = DEFAULT_ID, name = DEFAULT_NAME)

        /** The simulator, seeded with [variables]. */
        fun emulator(variables: List<EmulatorVariable> = EmulatorVariable.starterSet()) =
            NetworkServer(
                id = EMULATOR_ID,
                name = EMULATOR_NAME,
                host = EMULATOR_HOST,
                port = EMULATOR_PORT,
                pollIntervalMs = EMULATOR_POLL_INTERVAL_MS,
                variables = variables,
            )
    }
}

/** The valid Modbus unit/slave-id range. */
val UNIT_ID_RANGE = 1..247
