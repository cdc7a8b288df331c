package com.cynonex.modbusclient.logic

/**
 * The compiler's assembler: collects the instructions of a [TvmProgram] with the cost of
 * each, places forward jumps on labels, and records debug probes.
 *
 * A label is an id from [label]; [mark] puts it at the next instruction. Jumps only go
 * forward and [resolve] turns each into the offset TikaVm counts from the instruction
 * after the jump.
 */
class Asm {
    private val instructions = ArrayList<TvmInstruction>()
    private val costs = ArrayList<Int>()
    private val places = ArrayList<Int?>()
    /** Jump instruction index → the label it goes to. */
    private val jumps = LinkedHashMap<Int, Int>()
    private val probeList = ArrayList<TvmProbe>()

    /** The instructions so far; jumps hold offset 0 until [resolve]. */
    val code: List<TvmInstruction> get() = instructions

    /** The cost of each instruction, by index. */
    val cost: List<Int> get() = costs

    /** The probes placed so far. */
    val probes: List<TvmProbe> get() = probeList

    /** A new label, not yet placed. */
    fun label(): Int {
        places += null
        return places.size - 1
    }

    /** Places [label] at the next instruction. */
    fun mark(label: Int) {
        check(places[label] == null) { "label $label placed twice" }
        places[label] = instructions.size
    }

    /**
     * Appends one instruction. [type] is the operand type, which only the cost depends on;
     * [softBit] is the soft bit, set on arithmetic whose fault only raises the error
     * flag, the same bit as flags 1.
     */
    fun emit(
        op: Int,
        arg0: Int = 0,
        arg1: Int = 0,
        flags: Int = 0,
        type: TvmType? = null,
        softBit: Int = 0,
    ) {
        add(TvmInstruction(op, arg0, arg1, flags or softBit), type)
    }

    /** A forward jump ([op] 0x30 when false, 0x31 always) to [label]. */
    fun jump(op: Int, label: Int) {
        jumps[instructions.size] = label
        emit(op)
    }

    /** A probe of [kind] on the next instruction. */
    fun probeNext(probeId: Int, kind: TvmProbe.Kind) {
        probeList += TvmProbe(probeId, instructions.size, kind)
    }

    /** A probe of the stack top after the last instruction. */
    fun probeLast(probeId: Int) {
        probeList += TvmProbe(probeId, instructions.size - 1, TvmProbe.Kind.TOP)
    }

    /**
     * A list that appends to this code as it is added to, for [FormulaCodegen]: formula
     * code works in FLOAT32, which is what its cost is counted at.
     */
    fun floats(): MutableList<TvmInstruction> = object : AbstractMutableList<TvmInstruction>() {
        override val size: Int get() = instructions.size
        override fun get(index: Int): TvmInstruction = instructions[index]
        override fun set(index: Int, element: TvmInstruction): TvmInstruction =
            throw UnsupportedOperationException("code is append-only")
        override fun removeAt(index: Int): TvmInstruction =
            throw UnsupportedOperationException("code is append-only")
        override fun add(index: Int, element: TvmInstruction) {
            check(index == instructions.size) { "code is append-only" }
            add(element, TvmType.FLOAT32)
        }
    }

    /** The code with every jump's offset filled in. */
    fun resolve(): List<TvmInstruction> {
        for ((at, label) in jumps) {
            val target = places[label] ?: error("label $label never placed")
            val offset = target - (at + 1)
            check(offset >= 0) { "jump at $at goes backwards" }
            instructions[at] = instructions[at].copy(arg0 = offset)
        }
        return instructions.toList()
    }

    private fun add(instruction: TvmInstruction, type: TvmType?) {
        instructions += instruction
        costs += TvmInstruction.cost(instruction, type)
    }
}
