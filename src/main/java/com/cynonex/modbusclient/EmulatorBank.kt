package com.cynonex.modbusclient

import com.cynonex.modbusclient.modbus.ModbusProtocol

/**
 * The emulator's live register/coil bank.
 *
 * Values are bucketed by (unit id, address). Coils live in their own plane, as
 * on a real server.
 *
 * ## Values that move
 * A variable with a motion (see [EmulatorMotion]) has its value recomputed from
 * the clock as it is read, so a client that polls again sees it again. The
 * motion is evaluated as a function of elapsed time rather than a background
 * loop mutating the bank: reading twice during one tick returns the same
 * number.
 *
 * A value the operator has typed **pins** it: it stays exactly there until the
 * bank is refilled, which hands it back to the clock.
 *
 * Every operation is `synchronized`, so readers and writers on different
 * threads never see a multi-word value half written.
 */
class EmulatorBank(
    variables: List<EmulatorVariable>,

    /** The clock a motion is read against, as milliseconds. */
    private val timeSource: () -> Long = System::currentTimeMillis,
    /**
     * The unit id whose registers / coils are exposed as memory addresses
     * %MW / %M. 0 = memory mapping off.
     */
    val memoryUnit: Int = 0,
) {
    /**
     * Replaced by refill. The indices held in frozen and in each Slave's moving list point into
     * this list, so it only changes together with both of them.
     */
    private var variables = variables

    /** Value points, and coils, per unit id. */
    private val slaves = HashMap<Int, Slave>()

    /**
     * Indices into [variables] whose motion is currently held.
     *
     * An index, not anything derived from the value, because "held" has to
     * survive the value moving under it: at the peak of a ramp the value has not
     * changed between two ticks, and a value-comparing check mistakes that
     * plateau for a typed value and freezes the ramp there. Identity cannot make
     * that mistake.
     */
    private val frozen = HashSet<Int>()

    /**
     * When the clock last (re)started, so a motion always begins at its start
     * value. [refill] restarts it.
     */
    private var startedAt: Long = timeSource()

    init {
        // Must stay below the declarations of slaves, frozen and startedAt. Property initializers
        // and init blocks run in source order, so a seed() placed earlier would see them
        // uninitialised.
        seed()
    }

    @Synchronized
    fun knows(unitId: Int): Boolean = unitId in slaves

    @Synchronized
    fun units(): List<Int> = slaves.keys.sorted()

    /**
     * Holding or input register words. Unwritten addresses read as 0.
     *
     * Live: a moving value is recomputed before it is read.
     */
    @Synchronized
    fun readRegisters(unitId: Int, startAddress: Int, quantity: Int): IntArray {
        // An unknown unit reads as zeros without creating a slave, so reading never makes knows()
        // true.
        val slave = slaves[unitId] ?: return IntArray(quantity)
        refresh(slave)
        // Storage is sparse. Any address in range reads as 0 until a seed, refresh or write sets
        // it.
        return IntArray(quantity) { slave.registers[startAddress + it] ?: 0 }
    }

    @Synchronized
    fun readCoils(unitId: Int, startAddress: Int, quantity: Int): BooleanArray {
        val slave = slaves[unitId] ?: return BooleanArray(quantity)
        refresh(slave)
        return BooleanArray(quantity) { slave.coils[startAddress + it] == true }
    }

    /**
     * A typed register write.
     *
     * It pins the value it lands on, against the motion that would otherwise move
     * it. Without this a ramp would undo the operator's click on its next tick.
     */
    @Synchronized
    fun writeRegisters(unitId: Int, startAddress: Int, values: IntArray) {
        // Writing, unlike reading, creates the unit, so knows() and units() include it afterwards.
        val slave = slaves.getOrPut(unitId) { Slave() }
        values.forEachIndexed { index, value ->
            val address = startAddress + index
            // The pin only takes effect at the next refresh, which skips frozen indices. Until
            // refill, the stored value below is never overwritten by motion.
            pin(slave, address, coil = false)
            // Keeps one 16-bit word: -1 is stored as 0xFFFF and 0x12345 as 0x2345.
            slave.registers[address] = value and 0xFFFF
        }
    }

    /** A typed coil write. Pins like [writeRegisters]. */
    @Synchronized
    fun writeCoil(unitId: Int, address: Int, on: Boolean) {
        val slave = slaves.getOrPut(unitId) { Slave() }
        pin(slave, address, coil = true)
        slave.coils[address] = on
    }

    /**
     * A single-bit write into a shared holding word. Reads the word back so the
     * other 15 bits survive, and pins the word because a bit that moved from
     * under the click would read as a failed write.
     */
    @Synchronized
    fun writeBit(unitId: Int, address: Int, bitIndex: Int, on: Boolean) {
        val slave = slaves.getOrPut(unitId) { Slave() }
        // Brings moving bits of this word up to date first, so the read-modify-write keeps their
        // current state rather than the state at the last read.
        refresh(slave)
        // Pins every moving point overlapping this word, including the motions of other bits that
        // share it.
        pin(slave, address, coil = false)
        slave.registers[address] =
            ModbusProtocol.withBit(slave.registers[address] ?: 0, bitIndex, on)
    }

    /**
     * What the `%MW` / `%M` panes show: the [memoryUnit]'s registers and coils,
     * by address. No memory mapping maps no memory — the panes show nothing
     * rather than the address-space bank.
     */
    @Synchronized
    fun readMemory(): MemoryImage {
        if (memoryUnit == 0) return MemoryImage.EMPTY
        val slave = slaves[memoryUnit] ?: return MemoryImage.EMPTY
        // Copies, so the caller holds a snapshot that later writes do not change and that is never
        // read outside the lock. No refresh is needed, since nothing on the memory unit moves.
        return MemoryImage(HashMap(slave.registers), HashMap(slave.coils))
    }

    /**
     * Apply edits made in the `%MW` / `%M` panes to the memory unit. A no-op
     * with no memory mapping.
     */
    @Synchronized
    fun writeMemory(writes: List<MemoryWrite>) {
        if (memoryUnit == 0) return
        // The nested write calls re-enter the same monitor, so the whole batch lands before any
        // reader sees it.
        for (write in writes) {
            when (write) {
                is MemoryWrite.Words ->
                    writeRegisters(memoryUnit, write.address, write.words.toIntArray())
                is MemoryWrite.Coil -> writeCoil(memoryUnit, write.address, write.on)
                is MemoryWrite.Bit ->
                    writeBit(memoryUnit, write.address, write.bitIndex, write.on)
            }
        }
    }

    /** Apply a single memory edit — see [writeMemory]. */
    fun writeMemory(write: MemoryWrite) = writeMemory(listOf(write))

    /**
     * Replace the bank's contents, keeping the memory unit's image.
     *
     * Reseeds from [variables], unpinning everything that had been, and
     * restarts the motion clock. The memory unit's slave is carried over
     * unchanged.
     */
    @Synchronized
    fun refill(variables: List<EmulatorVariable>) {
        // With mapping off, unit 0 is not special and is reseeded like any other.
        val memory = slaves[memoryUnit]?.takeIf { memoryUnit != 0 }
        this.variables = variables
        slaves.clear()
        // Old indices would pin whatever sits at the same position in the new list.
        frozen.clear()
        startedAt = timeSource()
        seed()
        // Overwrites the slave just seeded for this unit, so the carried-over image wins over the
        // new list's values there. It has no moving entries, so no stale indices come back with
        // it.
        if (memory != null) slaves[memoryUnit] = memory
    }

    /**
     * A value the operator set takes its address out of the motion's reach.
     *
     * By overlap, not exact address, because a point claims its whole span: a
     * 32-bit value whose first word is typed has had every word of it typed.
     * And it is frozen by its identity, not its value, so a plateau the motion
     * was actually holding (a ramp stationary at its peak) stays held.
     */
    private fun pin(slave: Slave, address: Int, coil: Boolean) {
        // Only moving points need pinning. Static points are never rewritten after seeding.
        for (index in slave.moving) {
            val variable = variables[index]
            // Coils and registers are separate address planes, so a write to register 5 must not
            // pin coil 5.
            if (variable.isCoil != coil) continue
            val start = variable.address
            val end = variable.endAddress
            // For a point on words 10..11, a write to 10 or to 11 pins the whole point.
            if (address in start..end) frozen += index
        }
    }

    /** Reads one register. */
    @Synchronized
    fun peekRegister(unitId: Int, address: Int): Int =
        readRegisters(unitId, address, 1)[0]

    /** Reads one coil. */
    @Synchronized
    fun peekCoil(unitId: Int, address: Int): Boolean =
        readCoils(unitId, address, 1)[0]

    /**
     * Builds every slave from variables. Callers must have cleared slaves and frozen first, or old
     * values and indices remain.
     */
    private fun seed() {
        // Whole-register points first, so bits (which read-modify-write the
        // word) and coils land on top rather than racing the seeding order.
        for (variable in variables.filter { it.ownsWholeRegisters }) {
            val slave = slaves.getOrPut(variable.unitId) { Slave() }
            val words = wordsOf(variable)
            for (i in words.indices) {
                slave.registers[variable.address + i] = words[i]
            }
        }
        for (variable in variables.filter { it.dataType.needsBitIndex }) {
            val slave = slaves.getOrPut(variable.unitId) { Slave() }
            // Merges into what is already there, so several bit points on one word, and a
            // whole-register point under them, all survive.
            val current = slave.registers[variable.address] ?: 0
            // The bit is on unless the initial value's first word is 0.
            val on = wordsOf(variable).firstOrNull() != 0
            slave.registers[variable.address] =
                ModbusProtocol.withBit(current, variable.bitIndex, on)
        }
        for (variable in variables.filter { it.isCoil }) {
            val slave = slaves.getOrPut(variable.unitId) { Slave() }
            // An empty encoding gives null, which also counts as on.
            slave.coils[variable.address] = wordsOf(variable).firstOrNull() != 0
        }
        // The memory unit's slave exists even before the firmware writes it, so
        // the panes show its range as empty rather than the address-space bank.
        if (memoryUnit != 0) slaves.getOrPut(memoryUnit) { Slave() }
        // Moving word and coil variables are registered first, then moving bit
        // variables, so a bit is applied on top of its parent word when the
        // slave refreshes. The memory unit never moves.
        variables.forEachIndexed { index, variable ->
            if (variable.motion.moves && !variable.dataType.needsBitIndex && !isMemory(variable)) {
                // refresh walks moving in insertion order, which is what puts a bit after its
                // parent word.
                slaves.getOrPut(variable.unitId) { Slave() }.moving += index
            }
        }
        // A bit's motion toggles one bit of its parent word, reading the word
        // back so the other 15 bits survive.
        variables.forEachIndexed { index, variable ->
            if (variable.motion.moves && variable.dataType.needsBitIndex && !isMemory(variable)) {
                slaves.getOrPut(variable.unitId) { Slave() }.moving += index
            }
        }
    }

    /** Whether [variable] is on the exposed memory unit (never moved). */
    private fun isMemory(variable: EmulatorVariable): Boolean =
        memoryUnit != 0 && variable.unitId == memoryUnit

    /**
     * Recompute every moving point for [slave] at the current elapsed time,
     * leaving pinned points alone.
     */
    private fun refresh(slave: Slave) {
        val elapsed = timeSource() - startedAt
        for (index in slave.moving) {
            // A pinned point keeps the typed value, even while other points on the same unit keep
            // moving.
            if (index in frozen) continue
            val variable = variables[index]
            if (variable.isCoil) {
                // Coils use only the first word: any non-zero value is on.
                slave.coils[variable.address] = valueOf(variable, elapsed).firstOrNull() != 0
            } else if (variable.dataType.needsBitIndex) {
                // Read-modify-write: only this bit moves, whatever else shares
                // the word.
                val current = slave.registers[variable.address] ?: 0
                val on = valueOf(variable, elapsed).firstOrNull() != 0
                slave.registers[variable.address] = ModbusProtocol.withBit(current, variable.bitIndex, on)
            } else {
                val words = valueOf(variable, elapsed)
                for (i in words.indices) slave.registers[variable.address + i] = words[i]
            }
        }
    }

    /** [variable]'s stored words, as plain wire words — for seeding. */
    private fun wordsOf(variable: EmulatorVariable): IntArray = try {
        RegisterCodec.encode(
            variable.dataType,
            RegisterCodec.Format.PLAIN,
            variable.initialValue,
            textLengthRegisters = variable.textLengthRegisters,
        )
    } catch (e: RegisterCodec.EncodeException) {
        // Seeding must not fail over one odd value. Leave the points at zero.
        IntArray(variable.span)
    }

    /** [variable]'s moving value at [elapsedMs], as plain wire words. */
    private fun valueOf(variable: EmulatorVariable, elapsedMs: Long): IntArray =
        EmulatorMotionClock.wordsAt(variable, elapsedMs)

    /** One unit's points. */
    private class Slave {
        val registers = HashMap<Int, Int>()
        val coils = HashMap<Int, Boolean>()

        /** Indices of this slave's moving points — computed once, refreshed per read. */
        val moving = mutableListOf<Int>()
    }
}
